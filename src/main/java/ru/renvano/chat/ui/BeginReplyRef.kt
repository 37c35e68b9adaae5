/*
 * A message callback that forwards each message to the view model's beginReply, returning nothing
 * itself.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class BeginReplyRef (
    private val viewModel: ChatRoomViewModel,
) : (MessageDto) -> Unit {
    override fun invoke(message: MessageDto) {
        viewModel.beginReply(message)
    }
}
