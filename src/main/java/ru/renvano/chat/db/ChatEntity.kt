/*
 * Maps one row of the chats table, keyed by id, holding an unread counter and a preview of the
 * last message.
 */
package ru.renvano.chat.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: Long,
    val title: String,
    @ColumnInfo(name = "is_private") val isPrivate: Boolean,
    @ColumnInfo(name = "is_archived") val isArchived: Boolean,
    @ColumnInfo(name = "unread_count") val unreadCount: Int,
    @ColumnInfo(name = "last_at") val lastAt: String?,
    @ColumnInfo(name = "last_text") val lastText: String?,
    @ColumnInfo(name = "last_user") val lastUser: String?,
)
