/*
 * Maps one message row, keyed by its own id and linked to a chat through chat_id, which ChatDao
 * uses to list and clear a chat's messages.
 */
package ru.renvano.chat.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "chat_id") val chatId: Long,
    @ColumnInfo(name = "user_id") val userId: Long,
    val username: String,
    val avatar: String?,
    val content: String?,
    @ColumnInfo(name = "sticker_url") val stickerUrl: String?,
    @ColumnInfo(name = "created_at") val createdAt: String?,
    @ColumnInfo(name = "edited_at") val editedAt: String?,
)
