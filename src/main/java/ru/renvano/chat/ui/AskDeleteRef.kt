/*
 * Wraps a chat room view model as a function of one message, and hands every message it receives
 * to askDelete.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class AskDeleteRef(val receiver: ChatRoomViewModel) : (MessageDto) -> Unit {
    override fun invoke(message: MessageDto) {
        receiver.askDelete(message)
    }
}
