/*
 * Takes an emoji string and passes it as is to pickEmoji on the receiver.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class PickEmojiRef(val receiver: ChatRoomViewModel) : (String) -> Unit {
    override fun invoke(emoji: String) {
        receiver.pickEmoji(emoji)
    }
}
