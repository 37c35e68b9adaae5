/*
 * Server reply after marking a chat read, giving the new read position and unread count.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No field has a default, so Moshi rejects a reply missing any key.
 */
@JsonClass(generateAdapter = true)
data class MarkReadResponse(
    val ok: Boolean,
    @Json(name = "chat_id") val chatId: Long,
    @Json(name = "last_read_message_id") val lastReadMessageId: Long,
    @Json(name = "unread_count") val unreadCount: Int
)
