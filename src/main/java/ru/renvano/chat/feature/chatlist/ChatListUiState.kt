package ru.renvano.chat.feature.chatlist

import ru.renvano.chat.core.model.ChatDto

/**
 * UI-состояние экрана списка чатов.
 */
data class ChatListUiState(
    val chats: List<ChatDto> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
