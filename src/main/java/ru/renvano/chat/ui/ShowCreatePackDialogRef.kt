/*
 * Each call runs showCreatePackDialog on the stored view model and returns nothing.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class ShowCreatePackDialogRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.showCreatePackDialog()
    }
}
