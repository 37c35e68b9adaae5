/*
 * Wraps the chat list reply: an ok flag plus the parsed ChatDto entries.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatListResponse(
    val ok: Boolean,
    val chats: List<ChatDto>
)
