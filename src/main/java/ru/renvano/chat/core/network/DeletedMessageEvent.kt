/*
 * Carries the chat and message identifiers of a deleted message.
 */
package ru.renvano.chat.core.network

data class DeletedMessageEvent(
    val chatId: Long,
    val messageId: Long,
)
