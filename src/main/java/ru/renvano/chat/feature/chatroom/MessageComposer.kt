package ru.renvano.chat.feature.chatroom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.renvano.chat.core.model.StickerPackDto

private val COMPOSER_EMOJIS = listOf(
    "😀", "😂", "😊", "😍", "😘", "😎", "🤔", "😢", "😭", "😡", "👍", "👎",
    "🙏", "👏", "🔥", "❤️", "💔", "🎉", "✨", "😴", "🤗", "😱", "🙈", "💯",
)

/**
 * Input row with the reply and edit banners above it, the chips of picked attachments, and the
 * emoji and sticker panels below. Attachments and stickers are off while a message is edited.
 */
@Composable
internal fun MessageComposer(
    state: ChatRoomUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onToggleEmojiPanel: () -> Unit,
    onPickEmoji: (String) -> Unit,
    onToggleStickerPanel: () -> Unit,
    onSelectStickerPack: (Long) -> Unit,
    onSendSticker: (Long) -> Unit,
    onPickMedia: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onCancelReply: () -> Unit,
    onCancelEdit: () -> Unit,
    onOpenCreateStickerPack: () -> Unit,
    onUploadStickerItems: () -> Unit,
) {
    val editing = state.editingMessage != null
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp, vertical = 6.dp)) {
        state.replyToMessage?.let { reply ->
            ComposerBanner("Ответ: ${reply.username}", reply.content?.takeIf { it.isNotBlank() } ?: if (reply.stickerUrl.isNullOrBlank()) "[Вложение]" else "[Стикер]", "Отменить ответ", onCancelReply)
        }
        state.editingMessage?.let { edited ->
            ComposerBanner("Редактирование", edited.content.orEmpty(), "Отменить правку", onCancelEdit)
        }
        if (state.attachments.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                state.attachments.forEach { attachment ->
                    InputChip(
                        selected = false,
                        onClick = { onRemoveAttachment(attachment.uri) },
                        label = { Text(attachment.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "Убрать ${attachment.name}", modifier = Modifier.size(16.dp)) },
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPickMedia, enabled = !editing) {
                Icon(Icons.Filled.AttachFile, contentDescription = "Прикрепить")
            }
            IconButton(onClick = onToggleEmojiPanel) {
                Icon(Icons.Filled.EmojiEmotions, contentDescription = "Эмодзи")
            }
            IconButton(onClick = onToggleStickerPanel, enabled = !editing) {
                Icon(Icons.Filled.Collections, contentDescription = "Стикеры")
            }
            OutlinedTextField(
                value = state.input,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 5,
            )
            IconButton(onClick = onSend, enabled = state.canSend) {
                when {
                    state.sending -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    editing -> Icon(Icons.Filled.Check, contentDescription = "Сохранить")
                    else -> Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
                }
            }
        }
        if (state.showEmojiPanel) {
            FlowRow(modifier = Modifier.padding(top = 4.dp)) {
                COMPOSER_EMOJIS.forEach { emoji ->
                    Text(
                        emoji,
                        fontSize = 24.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onPickEmoji(emoji) }
                            .padding(6.dp),
                    )
                }
            }
        }
        if (state.showStickerPanel) {
            StickerPanel(state, onSelectStickerPack, onSendSticker, onOpenCreateStickerPack, onUploadStickerItems)
        }
    }
}

@Composable
private fun ComposerBanner(title: String, text: String, cancelLabel: String, onCancel: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, contentDescription = cancelLabel) }
        }
    }
}

/**
 * Packs as chips, the chosen pack's stickers (a tap sends one), and the buttons that create a pack
 * and upload items to the chosen one. A locked panel shows only why.
 */
@Composable
private fun StickerPanel(
    state: ChatRoomUiState,
    onSelectStickerPack: (Long) -> Unit,
    onSendSticker: (Long) -> Unit,
    onOpenCreateStickerPack: () -> Unit,
    onUploadStickerItems: () -> Unit,
) {
    Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (state.stickerLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        state.stickerError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        if (!state.stickerLocked && !state.stickerLoading) {
            val packs = state.stickerPacks
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(packs.size) { index ->
                    val chip = StickerPackChip(packs, state) { pack -> onSelectStickerPack(pack.id) }
                    chip(this, index)
                }
            }
            Row {
                TextButton(onClick = onOpenCreateStickerPack, enabled = !state.creatingPack) { Text("Новый пак") }
                TextButton(onClick = onUploadStickerItems, enabled = state.selectedStickerPack != null && !state.creatingPack) {
                    Text("Загрузить в пак")
                }
            }
            val pack = state.selectedStickerPack
            when {
                pack == null -> Text("Наборов пока нет", style = MaterialTheme.typography.bodySmall)
                pack.items.isEmpty() -> Text("В наборе пока нет стикеров", style = MaterialTheme.typography.bodySmall)
                else -> FlowRow(
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    pack.items.forEach { item ->
                        AsyncImage(
                            model = AttachmentDownloadHelper.absoluteUrl(item.fileUrl),
                            contentDescription = item.emojiHint ?: "Стикер ${item.id}",
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !state.sending) { onSendSticker(item.id) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun StickerPackChipLabel(pack: StickerPackDto) {
    Text(pack.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
