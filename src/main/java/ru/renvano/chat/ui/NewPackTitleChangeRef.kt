/*
 * Typed as a function of String, it passes each title text unchanged to onNewPackTitleChange.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class NewPackTitleChangeRef(val receiver: ChatRoomViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        receiver.onNewPackTitleChange(title)
    }
}
