/*
 * Each time it is invoked, it calls confirmDelete on the chat room view model it holds.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class ConfirmDeleteRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.confirmDelete()
    }
}
