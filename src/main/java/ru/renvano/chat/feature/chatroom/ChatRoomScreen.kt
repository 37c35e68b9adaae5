/*
 * Renders one chat room: a top bar with the title and a typing or loading subtitle, the message
 * timeline, a jump-to-bottom button and the composer, plus dialogs for image preview, message
 * actions, delete confirmation and new sticker packs. Chat data comes only from ChatRoomUiState,
 * and every user action leaves through a callback. The screen keeps its own state only for the
 * preview image, the highlighted reply target and scroll bookkeeping, all keyed on chatId so they
 * reset when the room changes. Messages become timeline items (messages and date separators), and
 * layout-derived states decide auto-scrolling, the jump button and its unread count.
 */
package ru.renvano.chat.feature.chatroom

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renvano.chat.core.model.MessageDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatRoomScreen(
    chatId: Long,
    chatTitle: String,
    currentUserId: Long,
    state: ChatRoomUiState,
    onBack: () -> Unit,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleEmojiPanel: () -> Unit,
    onPickEmoji: (String) -> Unit,
    onToggleStickerPanel: () -> Unit,
    onSelectStickerPack: (Long) -> Unit,
    onSendSticker: (Long) -> Unit,
    onAddAttachments: (List<PendingAttachmentUi>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onOpenMessageActions: (MessageDto) -> Unit,
    onDismissMessageActions: () -> Unit,
    onBeginReply: (MessageDto) -> Unit,
    onBeginEdit: (MessageDto) -> Unit,
    onCancelReply: () -> Unit,
    onCancelEdit: () -> Unit,
    onAskDelete: (MessageDto) -> Unit,
    onDismissDeleteDialog: () -> Unit,
    onConfirmDelete: () -> Unit,
    onShowCreatePackDialog: () -> Unit,
    onDismissCreatePackDialog: () -> Unit,
    onNewPackTitleChange: (String) -> Unit,
    onCreateStickerPack: () -> Unit,
    onUploadStickerItems: (List<String>) -> Unit
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Plain remember, unlike the three saveable values below, so an open image preview is not
    // restored after recreation, but it still resets when chatId changes.
    var previewImage by remember(chatId) { mutableStateOf<PreviewMediaPayload?>(null) }
    // Saveable and keyed on chatId, so the highlight survives recreation but is cleared when
    // another room is shown.
    var highlightedMessageId by rememberSaveable(chatId) { mutableStateOf<Long?>(null) }
    var initialBottomScrollDone by rememberSaveable(chatId) { mutableStateOf(false) }
    // Message count seen on the previous effect run; the auto-scroll effect compares against it to
    // tell whether messages were added.
    var lastKnownMessageCount by rememberSaveable(chatId) { mutableLongStateOf(0L) }
    // Rebuilt only when state.messages changes by equality, so the separator pass and the index
    // map below do not rerun on unrelated state updates.
    val timelineItems = remember(state.messages) { state.messages.buildTimelineItems() }
    // Maps message id to its position in timelineItems, which is also its LazyColumn index because
    // the list renders exactly these items; for [separator, msg 7, msg 9] this gives {7→1, 9→2},
    // and with a repeated id toMap keeps the later index.
    val messageIndexById = remember(timelineItems) {
        timelineItems.mapIndexedNotNull { index, item ->
            when (item) {
                is ChatTimelineItem.MessageItem -> item.message.id to index
                is ChatTimelineItem.DateSeparator -> null
            }
        }.toMap()
    }
    // Counts as "near the bottom" while one of the last three items is visible.
    val nearBottom by remember(listState) {
        // derivedStateOf recalculates on layout changes but only notifies readers when the boolean
        // flips, so scrolling does not recompose the screen on every frame.
        derivedStateOf {
            val total = listState.layoutInfo.totalItemsCount
            // An empty list counts as near the bottom, so the first messages that arrive are
            // followed.
            if (total == 0) return@derivedStateOf true
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // With 20 items the threshold is 17: a last visible index of 17 gives true, 16 gives
            // false.
            lastVisibleIndex >= total - 3
        }
    }
    // Keyed on timelineItems so the lambda reads the current list rather than the one captured
    // first.
    val showJumpToBottom by remember(timelineItems, listState) {
        derivedStateOf {
            timelineItems.isNotEmpty() && !nearBottom
        }
    }
    val unreadBelowCount by remember(timelineItems, listState) {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // Zero when nothing is laid out or the last item is already visible.
            if (lastVisible == null || lastVisible.index >= timelineItems.lastIndex) return@derivedStateOf 0
            // Counts only messages after the last visible item, skipping separators: with 15
            // items, last visible index 10 and one separator among items 11 to 14, the result is
            // 3.
            timelineItems.drop(lastVisible.index + 1).count { it is ChatTimelineItem.MessageItem }
        }
    }

    // OpenMultipleDocuments returns an empty list when the user cancels, which is ignored here.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // persistReadPermissions runs on the URIs before they are turned into pending attachments.
        persistReadPermissions(context, uris)
        onAddAttachments(uris.map { it.toPendingAttachmentUi(context) })
    }

    // Unlike the media picker, chosen URIs go out as strings straight to the upload callback
    // instead of becoming pending attachments.
    val stickerItemsPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        persistReadPermissions(context, uris)
        onUploadStickerItems(uris.map { it.toString() })
    }

    // Jump to the bottom once when the room opens, then follow new messages only while the user is near the bottom.
    LaunchedEffect(chatId, timelineItems.size) {
        // First non-empty timeline for this room: jump without animation, record the count and
        // skip the follow logic for this run.
        if (!initialBottomScrollDone && timelineItems.isNotEmpty()) {
            listState.scrollToItem(timelineItems.lastIndex)
            initialBottomScrollDone = true
            lastKnownMessageCount = state.messages.size.toLong()
            return@LaunchedEffect
        }

        // The effect restarts only when chatId or the item count changes, so an edit that keeps
        // the count does not trigger it; an empty timeline resets the baseline so the next
        // messages count as new.
        if (timelineItems.isEmpty()) {
            lastKnownMessageCount = 0L
            return@LaunchedEffect
        }

        // Compares messages, not timeline items, so a new date separator by itself never counts as
        // a new message.
        val currentMessageCount = state.messages.size.toLong()
        // New messages scroll into view only while nearBottom holds; a user reading older history
        // keeps their position and gets the jump button instead.
        if (currentMessageCount > lastKnownMessageCount && nearBottom) {
            listState.animateScrollToItem(timelineItems.lastIndex)
        }
        lastKnownMessageCount = currentMessageCount
    }

    // Keyed on the id, so highlighting another message restarts the timer; resetting to null
    // reruns the effect, which then does nothing.
    LaunchedEffect(highlightedMessageId) {
        if (highlightedMessageId != null) {
            // The highlight stays for 1800 ms, then clears itself.
            delay(1800)
            highlightedMessageId = null
        }
    }

    // The dialog is shown while previewImage is set, and dismissing it clears the value.
    previewImage?.let { preview ->
        ImagePreviewDialog(
            url = preview.url,
            downloadName = preview.downloadName,
            mime = preview.mime,
            onDismiss = { previewImage = null }
        )
    }

    // The sheet is shown while state.messageActions holds a message.
    state.messageActions?.let { actionMessage ->
        val isOwnMessage = currentUserId > 0 && actionMessage.userId == currentUserId
        // Reply, edit and delete each dismiss the sheet first and then forward the message; copy
        // writes only non-blank content but dismisses in every case.
        MessageActionsSheet(
            message = actionMessage,
            isOwnMessage = isOwnMessage,
            onDismiss = onDismissMessageActions,
            onReply = {
                onDismissMessageActions()
                onBeginReply(actionMessage)
            },
            onEdit = {
                onDismissMessageActions()
                onBeginEdit(actionMessage)
            },
            onDelete = {
                onDismissMessageActions()
                onAskDelete(actionMessage)
            },
            onCopy = {
                if (actionMessage.content.orEmpty().isNotBlank()) {
                    clipboard.setText(AnnotatedString(actionMessage.content.orEmpty()))
                }
                onDismissMessageActions()
            }
        )
    }

    // Only the presence of deleteTarget is read here; onConfirmDelete gets no argument, so the
    // state holder must keep track of the target.
    if (state.deleteTarget != null) {
        AlertDialog(
            onDismissRequest = onDismissDeleteDialog,
            confirmButton = {
                TextButton(onClick = onConfirmDelete) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissDeleteDialog) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить сообщение?") },
            text = { Text("Сообщение исчезнет из истории чата.") }
        )
    }

    // The dialog is driven entirely by state: the title field echoes newPackTitle and reports
    // edits through onNewPackTitleChange.
    if (state.showCreatePackDialog) {
        // Confirm stays disabled while the title is blank or creatingPack is set, which blocks
        // repeated create requests during a pending one.
        AlertDialog(
            onDismissRequest = onDismissCreatePackDialog,
            confirmButton = {
                TextButton(
                    onClick = onCreateStickerPack,
                    enabled = state.newPackTitle.isNotBlank() && !state.creatingPack
                ) {
                    Text("Создать")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissCreatePackDialog) {
                    Text("Отмена")
                }
            },
            title = { Text("Новый пак стикеров") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Задайте название для нового набора.")
                    OutlinedTextField(
                        value = state.newPackTitle,
                        onValueChange = onNewPackTitleChange,
                        label = { Text("Название") },
                        singleLine = true
                    )
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(chatTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Typing users take precedence over the loading text; with neither, no
                        // subtitle line is drawn.
                        val subtitle = when {
                            state.typingUsers.isNotEmpty() -> "печатает..."
                            state.loading -> "обновляю диалог..."
                            else -> null
                        }
                        subtitle?.let {
                            Text(
                                text = it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
        ) {
            // The error banner sits above the timeline and takes no space from the composer.
            state.error?.let { ErrorBanner(it) }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The spinner replaces the list only when there is nothing to show; with messages
                // present, loading appears as the subtitle and the list stays visible.
                when {
                    state.loading && state.messages.isEmpty() -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }

                    // Not loading and no messages: the empty-room placeholder is shown instead of
                    // a list, so the auto-scroll effect sees an empty timeline.
                    state.messages.isEmpty() -> {
                        EmptyRoomState(chatTitle)
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Keys must be unique within the list, so both date keys and message
                            // ids must not repeat; stable keys also keep scroll position and item
                            // state when items are inserted above.
                            items(
                                items = timelineItems,
                                key = { item ->
                                    when (item) {
                                        is ChatTimelineItem.DateSeparator -> "date_${item.dateKey}"
                                        is ChatTimelineItem.MessageItem -> "msg_${item.message.id}"
                                    }
                                }
                            ) { item ->
                                when (item) {
                                    is ChatTimelineItem.DateSeparator -> {
                                        DateSeparatorRow(label = item.label)
                                    }

                                    is ChatTimelineItem.MessageItem -> {
                                        MessageBubble(
                                            message = item.message,
                                            isOwn = currentUserId > 0 && item.message.userId == currentUserId,
                                            isHighlighted = item.message.id == highlightedMessageId,
                                            onToggleReaction = { emoji ->
                                                togglePreviewReaction(item.message, currentUserId, emoji)
                                            },
                                            onOpenActions = {
                                                onOpenMessageActions(item.message)
                                            },
                                            onOpenImageAttachment = { attachment, fallbackTitle ->
                                                if (attachment.url.isNotBlank()) {
                                                    // Only attachments with a non-blank url open the
                                                    // preview; the download name tries originalName,
                                                    // then original_name, and falls back to the title
                                                    // passed by the bubble when both are blank.
                                                    previewImage = PreviewMediaPayload(
                                                        url = attachment.url,
                                                        downloadName = (attachment.originalName ?: attachment.original_name).orEmpty().ifBlank { fallbackTitle },
                                                        mime = attachment.mime
                                                    )
                                                }
                                            },
                                            onOpenReplyTarget = {
                                                item.message.replyToId?.let { replyToId ->
                                                    val targetIndex = messageIndexById[replyToId]
                                                    // Reply targets outside the loaded timeline have no
                                                    // index and are ignored.
                                                    if (targetIndex != null) {
                                                        scope.launch {
                                                            listState.animateScrollToItem(targetIndex)
                                                            // The highlight is set only after the scroll
                                                            // animation ends, so the 1800 ms timer starts once
                                                            // the target is on screen.
                                                            highlightedMessageId = replyToId
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Visible whenever the timeline is non-empty and the user is more than three items
                // from the end.
                if (showJumpToBottom) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 16.dp, bottom = 16.dp)
                    ) {
                        ScrollToBottomFab(
                            visible = true,
                            unreadCount = unreadBelowCount,
                            onClick = {
                                if (timelineItems.isNotEmpty()) {
                                    // Animated scroll to the last item, the same target the
                                    // auto-scroll effect uses.
                                    scope.launch {
                                        listState.animateScrollToItem(timelineItems.lastIndex)
                                    }
                                }
                            }
                        )
                    }
                }
            }

            HorizontalDivider()
            TypingIndicatorPill(typingUsers = state.typingUsers)
            // Media attachments accept images and audio, while sticker items accept images only;
            // both pickers return their results through the launchers above.
            MessageComposer(
                state = state,
                onInputChange = onInputChange,
                onSend = onSend,
                onToggleEmojiPanel = onToggleEmojiPanel,
                onPickEmoji = onPickEmoji,
                onToggleStickerPanel = onToggleStickerPanel,
                onSelectStickerPack = onSelectStickerPack,
                onSendSticker = onSendSticker,
                onPickMedia = { mediaPicker.launch(arrayOf("image/*", "audio/*")) },
                onRemoveAttachment = onRemoveAttachment,
                onCancelReply = onCancelReply,
                onCancelEdit = onCancelEdit,
                onOpenCreateStickerPack = onShowCreatePackDialog,
                onUploadStickerItems = {
                    stickerItemsPicker.launch(arrayOf("image/*"))
                }
            )
        }
    }
}
