/*
 * Wraps the view model's addPickedAttachments call as a function object that forwards the picked
 * attachment list unchanged.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.chatroom.ChatRoomViewModel
import ru.renvano.chat.feature.chatroom.PendingAttachmentUi

internal class AddPickedAttachmentsRef (
    private val viewModel: ChatRoomViewModel,
) : (List<PendingAttachmentUi>) -> Unit {
    override fun invoke(attachments: List<PendingAttachmentUi>) {
        viewModel.addPickedAttachments(attachments)
    }
}
