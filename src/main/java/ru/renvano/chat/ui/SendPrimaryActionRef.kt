/*
 * Binds sendPrimaryAction of the held view model as a reusable no-argument callback.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class SendPrimaryActionRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.sendPrimaryAction()
    }
}
