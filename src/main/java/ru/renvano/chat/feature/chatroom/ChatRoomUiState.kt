/*
 * Holds the screen state for a chat room: the messages, the composer input, the socket status, the
 * emoji and sticker panels, and any message being replied to, edited, acted on or deleted. As a
 * data class it is changed by copying, and its two getters are computed again from the current
 * fields on each read.
 */
package ru.renvano.chat.feature.chatroom

import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.core.model.StickerPackDto
import ru.renvano.chat.core.network.SocketConnectionState

data class ChatRoomUiState(
    val messages: List<MessageDto> = emptyList(),
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
    val input: String = "",
    val connectionState: SocketConnectionState = SocketConnectionState.DISCONNECTED,
    val typingUsers: List<String> = emptyList(),
    val showEmojiPanel: Boolean = false,
    val showStickerPanel: Boolean = false,
    val stickerLoading: Boolean = false,
    val creatingPack: Boolean = false,
    val stickerError: String? = null,
    val stickerLocked: Boolean = false,
    val stickerPacks: List<StickerPackDto> = emptyList(),
    val selectedStickerPackId: Long? = null,
    val replyToMessage: MessageDto? = null,
    val editingMessage: MessageDto? = null,
    val attachments: List<PendingAttachmentUi> = emptyList(),
    val messageActions: MessageDto? = null,
    val deleteTarget: MessageDto? = null,
    val showCreatePackDialog: Boolean = false,
    val newPackTitle: String = "",
) {
    // Falls back to the first pack when nothing matches the selected id
    val selectedStickerPack: StickerPackDto?
        get() = stickerPacks.firstOrNull { it.id == selectedStickerPackId } ?: stickerPacks.firstOrNull()

    /**
     * Sending is allowed only while no send is in flight and the socket is CONNECTED, with
     * non-blank text or at least one attachment; for example, blank input "  " with one attachment
     * still allows it.
     */
    val canSend: Boolean
        get() = !sending && connectionState == SocketConnectionState.CONNECTED && (input.isNotBlank() || attachments.isNotEmpty())
}
