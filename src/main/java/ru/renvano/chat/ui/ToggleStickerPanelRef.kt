/*
 * Exposes the receiver's toggleStickerPanel to callers as a no-argument function value.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class ToggleStickerPanelRef(val receiver: ChatRoomViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleStickerPanel()
    }
}
