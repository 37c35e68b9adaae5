/*
 * A message callback that passes each message on to the view model's openMessageActions and keeps
 * no other state.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class OpenMessageActionsRef (
    private val viewModel: ChatRoomViewModel,
) : (MessageDto) -> Unit {
    override fun invoke(message: MessageDto) {
        viewModel.openMessageActions(message)
    }
}
