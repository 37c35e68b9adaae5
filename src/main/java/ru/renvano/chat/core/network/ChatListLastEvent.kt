/*
 * Summary of one chat's latest event for the chat list. Only chatId is required, and every other
 * field defaults to null or false.
 */
package ru.renvano.chat.core.network

data class ChatListLastEvent(
    val chatId: Long,
    val title: String? = null,
    val isPrivate: Boolean? = null,
    val isArchived: Boolean? = null,
    val unreadCount: Int? = null,
    val lastAt: String? = null,
    val lastText: String? = null,
    val lastUser: String? = null,
    val hasAttachments: Boolean = false,
    val hasSticker: Boolean = false,
)
