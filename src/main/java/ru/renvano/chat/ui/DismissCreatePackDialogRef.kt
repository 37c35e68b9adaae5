/*
 * Calling this function object runs dismissCreatePackDialog on the view model it stores.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class DismissCreatePackDialogRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissCreatePackDialog()
    }
}
