/*
 * Carries a user's typing flag in a chat, with their id and name.
 */
package ru.renvano.chat.core.network

data class SocketTypingEvent(
    val chatId: Long,
    val userId: Long,
    val username: String,
    val state: Boolean,
)
