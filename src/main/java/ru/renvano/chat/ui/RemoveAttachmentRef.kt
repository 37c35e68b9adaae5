/*
 * A string callback that forwards an attachment id to the view model's removeAttachment.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class RemoveAttachmentRef (
    private val viewModel: ChatRoomViewModel,
) : (String) -> Unit {
    override fun invoke(attachmentId: String) {
        viewModel.removeAttachment(attachmentId)
    }
}
