/*
 * Delegates to compareValues on the two ids; equal ids give zero, so a stable sort keeps their
 * original order.
 */
package ru.renvano.chat.feature.chatroom

import ru.renvano.chat.core.model.MessageDto

/** Orders messages by ascending id. */
class MergeIncomingIdComparator1 : Comparator<MessageDto> {
    override fun compare(first: MessageDto, second: MessageDto): Int =
        compareValues(first.id, second.id)
}
