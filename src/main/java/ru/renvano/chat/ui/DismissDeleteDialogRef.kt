/*
 * Acts as a no-argument callback, and every call goes to dismissDeleteDialog on the receiver.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class DismissDeleteDialogRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissDeleteDialog()
    }
}
