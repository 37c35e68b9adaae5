/*
 * A Long callback that forwards a sticker id to the view model's sendSticker.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class SendStickerRef (
    private val viewModel: ChatRoomViewModel,
) : (Long) -> Unit {
    override fun invoke(stickerId: Long) {
        viewModel.sendSticker(stickerId)
    }
}
