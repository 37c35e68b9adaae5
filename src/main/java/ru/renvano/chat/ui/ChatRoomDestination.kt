/*
 * Wraps the chat room route. It reads chatId and title from the back stack entry and builds a
 * ChatRoomViewModel, whose repository gets the app's API client, socket manager, context and chat
 * DAO. The screen gets the state and one callback object per action. The view model follows
 * chatId: a LaunchedEffect starts it, and a DisposableEffect tears it down when chatId changes or
 * the entry leaves composition. State reaches the screen through lifecycle-aware collection, and
 * every user action goes back to the same view model through the Ref wrappers.
 */
package ru.renvano.chat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.feature.chatroom.ChatRoomRepository
import ru.renvano.chat.feature.chatroom.ChatRoomScreen
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

/**
 * Holds only what is the same for every chat: the signed-in user's id (passed to the screen), the
 * nav controller used for going back, and the app that supplies the shared services.
 */
internal class ChatRoomDestination(
    private val currentUserId: Long,
    private val nav: NavHostController,
    private val app: RenvaNoApp,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or an absent key both give 0L, so the screen opens chat 0
        // rather than failing.
        val chatId = entry.arguments?.getLong("chatId") ?: 0L
        // A missing title becomes an empty string, and the blank check further down turns it into
        // the numbered fallback.
        val title = entry.arguments?.getString("title").orEmpty()

        // Keyed on chatId: another chat builds a fresh view model and repository, and the instance
        // lives only while this entry stays composed.
        val viewModel = remember(chatId) {
            ChatRoomViewModel(
                chatId,
                ChatRoomRepository(
                    app.apiClient,
                    app.socketManager,
                    app.applicationContext,
                    app.database.chatDao(),
                ),
            )
        }

        // Collection pauses while the lifecycle is below STARTED.
        val state by viewModel.state.collectAsStateWithLifecycle()

        // This effect is keyed on chatId too, so a new chat cancels the start work of the old one
        // and runs it again on the new view model.
        LaunchedEffect(chatId, block = StartChatRoomEffect(viewModel))
        // When chatId changes, onDispose reaches the view model captured for the previous chat, so
        // that chat disconnects while the new one connects.
        DisposableEffect(chatId) {
            ChatRoomDisposable(viewModel)
        }

        // A blank title falls back to the id, e.g. chatId 42 shows "Чат #42".
        ChatRoomScreen(
            chatId = chatId,
            chatTitle = if (title.isNotBlank()) title else "Чат #$chatId",
            currentUserId = currentUserId,
            state = state,
            onBack = { nav.popBackStack() },
            onInputChange = InputChangeRef(viewModel),
            onSend = SendPrimaryActionRef(viewModel),
            onToggleEmojiPanel = ToggleEmojiPanelRef(viewModel),
            onPickEmoji = PickEmojiRef(viewModel),
            onToggleStickerPanel = ToggleStickerPanelRef(viewModel),
            onSelectStickerPack = SelectStickerPackRef(viewModel),
            onSendSticker = SendStickerRef(viewModel),
            onAddAttachments = AddPickedAttachmentsRef(viewModel),
            onRemoveAttachment = RemoveAttachmentRef(viewModel),
            onOpenMessageActions = OpenMessageActionsRef(viewModel),
            onDismissMessageActions = DismissMessageActionsRef(viewModel),
            onBeginReply = BeginReplyRef(viewModel),
            onBeginEdit = BeginEditRef(viewModel),
            onCancelReply = CancelReplyRef(viewModel),
            onCancelEdit = CancelEditRef(viewModel),
            onAskDelete = AskDeleteRef(viewModel),
            onDismissDeleteDialog = DismissDeleteDialogRef(viewModel),
            onConfirmDelete = ConfirmDeleteRef(viewModel),
            onShowCreatePackDialog = ShowCreatePackDialogRef(viewModel),
            onDismissCreatePackDialog = DismissCreatePackDialogRef(viewModel),
            onNewPackTitleChange = NewPackTitleChangeRef(viewModel),
            onCreateStickerPack = CreateStickerPackRef(viewModel),
            onUploadStickerItems = UploadStickerItemsRef(viewModel),
        )
    }
}
