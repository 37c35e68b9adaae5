/*
 * Delegates to compareValues on the two ids; equal ids compare as zero and keep order in a stable
 * sort.
 */
package ru.renvano.chat.feature.chatroom

import ru.renvano.chat.core.model.MessageDto

/** Orders messages by ascending id. */
class StartIdComparator : Comparator<MessageDto> {
    override fun compare(first: MessageDto, second: MessageDto): Int =
        compareValues(first.id, second.id)
}
