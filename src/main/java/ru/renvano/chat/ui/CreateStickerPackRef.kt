/*
 * Adapts createStickerPack on the held view model into a plain no-argument function value.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class CreateStickerPackRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.createStickerPack()
    }
}
