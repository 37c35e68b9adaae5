/*
 * A no-argument callback whose every call runs the view model's cancelReply.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class CancelReplyRef (
    private val viewModel: ChatRoomViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReply()
    }
}
