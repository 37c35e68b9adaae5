/*
 * A no-argument callback whose every call runs the view model's dismissMessageActions.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class DismissMessageActionsRef (
    private val viewModel: ChatRoomViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMessageActions()
    }
}
