/*
 * Declares Room queries over chats and messages; the two observe methods return Flows that emit
 * again when their table changes, while the suspend methods write or clear rows.
 */
package ru.renvano.chat.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * A null last_at becomes an empty string, so those chats sort after all dated ones. The sort
     * compares text, not parsed times.
     */
    @Query("select * from chats order by coalesce(last_at, '') desc")
    fun observeChats(): Flow<List<ChatEntity>>

    @Query("select * from chats where id = :chatId limit 1")
    suspend fun getChatById(chatId: Long): ChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChats(items: List<ChatEntity>)

    /**
     * With REPLACE, a row with an existing id is deleted and inserted again with the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChat(item: ChatEntity)

    @Query("delete from chats")
    suspend fun clearChats()

    @Query("update chats set unread_count = 0 where id = :chatId")
    suspend fun clearUnreadCount(chatId: Long)

    /**
     * Newest first by the created_at text; messages with no time come last.
     */
    @Query("select * from messages where chat_id = :chatId order by coalesce(created_at, '') desc")
    fun observeMessages(chatId: Long): Flow<List<MessageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(items: List<MessageEntity>)

    @Query("delete from messages where chat_id = :chatId")
    suspend fun clearMessages(chatId: Long)
}
