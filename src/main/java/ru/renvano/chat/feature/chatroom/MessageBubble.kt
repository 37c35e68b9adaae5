package ru.renvano.chat.feature.chatroom

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.core.model.AttachmentDto
import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.core.model.ReactionDto

/**
 * One message: author, reply quote (a tap jumps to it), sticker, text, attachments, reactions and
 * the time with the edited mark. A tap on the bubble opens its actions.
 */
@Composable
internal fun MessageBubble(
    message: MessageDto,
    isOwn: Boolean,
    isHighlighted: Boolean,
    onToggleReaction: (String) -> Unit,
    onOpenActions: () -> Unit,
    onOpenImageAttachment: (AttachmentDto, String) -> Unit,
    onOpenReplyTarget: () -> Unit,
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    val container = when {
        isHighlighted -> MaterialTheme.colorScheme.tertiaryContainer
        isOwn -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isOwn) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(shape)
                .clickable(onClick = onOpenActions),
            shape = shape,
            color = container,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (!isOwn) {
                    Text(message.username, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                if (message.replyToId != null) {
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onOpenReplyTarget),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(message.replyUsername ?: "Сообщение", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                            Text(
                                message.replyContent?.takeIf { it.isNotBlank() }
                                    ?: if (message.replyStickerUrl.isNullOrBlank()) "[Вложение]" else "[Стикер]",
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                if (!message.stickerUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = AttachmentDownloadHelper.absoluteUrl(message.stickerUrl),
                        contentDescription = "Стикер",
                        modifier = Modifier.size(120.dp),
                    )
                }
                message.content?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                message.attachments.forEach { attachment ->
                    val fallbackTitle = attachment.url.substringAfterLast('/')
                    val name = (attachment.originalName ?: attachment.original_name).orEmpty().ifBlank { fallbackTitle }
                    when {
                        attachment.kind == "image" || attachment.mime?.startsWith("image/") == true -> AsyncImage(
                            model = AttachmentDownloadHelper.absoluteUrl(attachment.url),
                            contentDescription = name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(200.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onOpenImageAttachment(attachment, fallbackTitle) },
                        )
                        attachment.kind == "audio" || attachment.mime?.startsWith("audio/") == true -> AttachmentRow(Icons.Filled.PlayArrow, "Воспроизвести", name) {
                            (context.applicationContext as RenvaNoApp).audioController.playOrToggle(attachment.url, name, attachment.mime)
                        }
                        else -> AttachmentRow(Icons.Filled.Download, "Скачать", name) {
                            AttachmentDownloadHelper.enqueue(context, attachment.url, name, attachment.mime)
                        }
                    }
                }
                val reactions = previewReactions[message.id] ?: message.reactions
                if (reactions.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        reactions.forEach { reaction ->
                            FilterChip(
                                selected = reaction.reacted == true,
                                onClick = { onToggleReaction(reaction.emoji) },
                                label = { Text("${reaction.emoji} ${reaction.count}") },
                            )
                        }
                    }
                }
                val footer = listOf(formatMessageTime(message.createdAt), if (message.editedAt != null) "изменено" else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                if (footer.isNotBlank()) {
                    Text(
                        footer,
                        modifier = Modifier.align(Alignment.End),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun AttachmentRow(icon: ImageVector, action: String, name: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClick) { Icon(icon, contentDescription = "$action $name") }
        Text(name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Reactions toggled on this device, by message id. The server has no call that stores a reaction,
 * so a toggle shows only here, over the message's own list.
 */
internal val previewReactions = mutableStateMapOf<Long, List<ReactionDto>>()

/**
 * A reaction the user has set loses the mark and one count (the chip goes at zero); any other
 * gains them. Nothing changes for a user who is not signed in.
 */
internal fun togglePreviewReaction(message: MessageDto, currentUserId: Long, emoji: String) {
    if (currentUserId <= 0) return
    val current = previewReactions[message.id] ?: message.reactions
    previewReactions[message.id] = current.mapNotNull { reaction ->
        when {
            reaction.emoji != emoji -> reaction
            reaction.reacted == true ->
                reaction.copy(c = reaction.c - 1, count = reaction.count - 1, reacted = false).takeIf { it.count > 0 }
            else -> reaction.copy(c = reaction.c + 1, count = reaction.count + 1, reacted = true)
        }
    }
}
