/*
 * Typed as a function of String, it passes each input text to onInputChange unchanged.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class InputChangeRef(val receiver: ChatRoomViewModel) : (String) -> Unit {
    override fun invoke(input: String) {
        receiver.onInputChange(input)
    }
}
