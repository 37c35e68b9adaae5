/*
 * A Long callback that forwards a sticker pack id to the view model's selectStickerPack.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class SelectStickerPackRef (
    private val viewModel: ChatRoomViewModel,
) : (Long) -> Unit {
    override fun invoke(packId: Long) {
        viewModel.selectStickerPack(packId)
    }
}
