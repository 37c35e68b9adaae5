/*
 * Accepts a list of strings and passes the list it receives straight to uploadStickerItems on the
 * receiver.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

@Suppress("unused")
internal class UploadStickerItemsRef(val receiver: ChatRoomViewModel) : (List<String>) -> Unit {
    override fun invoke(items: List<String>) {
        receiver.uploadStickerItems(items)
    }
}
