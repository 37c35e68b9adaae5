/*
 * Models chat timeline entries as either a date separator, which has a key and a display label, or
 * a wrapped message.
 */
package ru.renvano.chat.feature.chatroom

import ru.renvano.chat.core.model.MessageDto

sealed interface ChatTimelineItem {
    data class DateSeparator(
        val dateKey: String,
        val label: String
    ) : ChatTimelineItem

    data class MessageItem(
        val message: MessageDto
    ) : ChatTimelineItem
}
