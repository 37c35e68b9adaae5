package ru.renvano.chat.feature.chatlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.renvano.chat.core.model.ChatDto
import ru.renvano.chat.feature.chatroom.ErrorBanner

/**
 * Chats with their last message and author and the unread count; a tap opens the chat.
 */
@Composable
fun ChatListScreen(state: ChatListUiState, onChatClick: (Long, String) -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Text("Чаты", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
        state.error?.let { ErrorBanner(it) }
        when {
            state.loading && state.chats.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            state.chats.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Чатов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.chats, key = { it.id }) { chat ->
                    ChatListRow(chat) { onChatClick(chat.id, chat.title) }
                }
            }
        }
    }
}

@Composable
private fun ChatListRow(chat: ChatDto, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(chat.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val preview = when {
                    // A sticker or attachments from api/chats come without text, but with lastAt.
                    chat.lastText.isNullOrBlank() -> if (chat.lastAt.isNullOrBlank()) "Сообщений пока нет" else chat.lastUser.orEmpty()
                    chat.lastUser.isNullOrBlank() -> chat.lastText.orEmpty()
                    else -> "${chat.lastUser}: ${chat.lastText}"
                }
                Text(
                    preview,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (chat.unreadCount > 0) {
                Badge(modifier = Modifier.padding(start = 8.dp)) { Text(chat.unreadCount.toString()) }
            }
        }
    }
}
