/*
 * Lets the view model's cancelEdit be passed around as a no-argument callback.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class CancelEditRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancelEdit()
    }
}
