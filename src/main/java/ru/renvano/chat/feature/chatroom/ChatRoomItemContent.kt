/*
 * Draws one row of a chat timeline inside a lazy list, chosen by index: either a date separator or
 * a message bubble. The class holds the timeline, a shared LazyListState and two mutable states
 * (image preview URL, highlighted message id) that it both reads and writes. Tapping a reply
 * target looks up its index in messageIndexMap, scrolls the list there, then sets the highlight.
 */
package ru.renvano.chat.feature.chatroom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renvano.chat.core.model.MessageDto

internal class ChatRoomItemContent(
    private val items: List<ChatTimelineItem>,
    private val currentUserId: Long,
    private val previewImage: MutableState<String?>,
    private val onOpenMessageActions: (MessageDto) -> Unit,
    private val messageIndexMap: Map<Long, Int>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must lie within items, or indexing throws.
        val item = items[idx]
        when (item) {
            is ChatTimelineItem.DateSeparator -> DateSeparatorRow(label = item.label)
            is ChatTimelineItem.MessageItem -> {
                val message = item.message
                // Reading the state's value during composition makes this row recompose whenever
                // the highlighted id changes.
                val isHighlighted = highlightedMessageId.value == message.id
                // Keyed on the state object, so the lambda stays the same across recompositions
                // unless a different state is passed in.
                val previewAction = remember<(String) -> Unit>(previewImage) {
                    { url -> previewImage.value = url }
                }
                // Keyed on message as well, so a new message at this index gets a lambda that
                // captures it.
                val openActions = remember<() -> Unit>(onOpenMessageActions, message) {
                    { onOpenMessageActions(message) }
                }
                // Scrolls to the referenced message and highlights it once it is in view.
                val scrollAction = remember<(Long) -> Unit>(messageIndexMap, coroutineScope, listState, highlightedMessageId) {
                    { targetId ->
                        val targetIndex = messageIndexMap[targetId]
                        // A reply to an id absent from the map does nothing.
                        if (targetIndex != null) {
                            coroutineScope.launch {
                                listState.animateScrollToItem(targetIndex)
                                // Set only after the suspending scroll finishes, so cancelling the
                                // scope mid-scroll leaves the highlight unchanged.
                                highlightedMessageId.value = targetId
                            }
                        }
                    }
                }
                // A zero or negative currentUserId marks no message as own, even when a message's
                // userId equals it.
                MessageBubble(
                    message = message,
                    isOwn = currentUserId > 0 && message.userId == currentUserId,
                    isHighlighted = isHighlighted,
                    onToggleReaction = { emoji -> togglePreviewReaction(message, currentUserId, emoji) },
                    onOpenActions = openActions,
                    onOpenImageAttachment = { attachment, _ -> previewAction(attachment.url) },
                    onOpenReplyTarget = { message.replyToId?.let(scrollAction) },
                )
            }
        }
    }
}
