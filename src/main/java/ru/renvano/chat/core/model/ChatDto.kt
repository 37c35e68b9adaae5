package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ===== Списки чатов =====
@JsonClass(generateAdapter = true)
data class ChatDto(
    val id: Long,
    val title: String,
    val slug: String? = null,
    @Json(name = "is_private")
    val isPrivate: Boolean,
    @Json(name = "is_archived")
    val isArchived: Boolean,
    @Json(name = "created_at") val createdAt: String?,

    @Json(name = "unread_count") val unreadCount: Int,

    // плоские поля, как пришли
    @Json(name = "last_at") val lastAt: String?,
    @Json(name = "last_text") val lastText: String?,
    @Json(name = "last_user") val lastUser: String?,

    // вложенное сообщение
    @Json(name = "last_message") val lastMessage: MessageDto? = null
)
