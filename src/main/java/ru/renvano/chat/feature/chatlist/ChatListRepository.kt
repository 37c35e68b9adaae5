/*
 * Keeps a local chat table in step with the server and exposes it as a stream of ChatDto lists.
 * refresh replaces the whole table with the server's list. bindRealtime subscribes once to socket
 * chat-list events and merges each one into the stored row. If merging an event fails, or the
 * event is for an unknown chat with no title, the code falls back to a full refresh. Readers see
 * every change through observeChats, because all writes go through chatDao.
 */
package ru.renvano.chat.feature.chatlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.renvano.chat.core.model.ChatDto
import ru.renvano.chat.core.network.ApiClient
import ru.renvano.chat.core.network.ChatListLastEvent
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.db.ChatDao
import ru.renvano.chat.db.ChatEntity

class ChatListRepository(
    private val apiClient: ApiClient,
    private val chatDao: ChatDao,
    private val socketManager: ChatSocketManager,
) {
    /**
     * Set by the first bindRealtime call and never cleared here, so later calls do nothing while
     * this repository lives.
     */
    private var realtimeJob: Job? = null

    fun observeChats(): Flow<List<ChatDto>> {
        // Fields ChatEntity does not store are filled with null, so rows built from the database
        // lack those two values.
        return chatDao.observeChats().map { entities ->
            entities.map { entity ->
                ChatDto(
                    entity.id,
                    entity.title,
                    null,
                    entity.isPrivate,
                    entity.isArchived,
                    null,
                    entity.unreadCount,
                    entity.lastAt,
                    entity.lastText,
                    entity.lastUser,
                )
            }
        }
    }

    suspend fun refresh() {
        val response = apiClient.api.chats()
        // Clearing comes after the network call, so a failed request leaves the old rows in place.
        // Chats missing from the response are dropped.
        chatDao.clearChats()
        chatDao.upsertChats(response.chats.map { it.toEntity() })
    }

    fun bindRealtime(scope: CoroutineScope, onError: (String) -> Unit) {
        if (realtimeJob != null) return
        realtimeJob = scope.launch {
            // A failed connect or join is only reported, and collection below still starts.
            runCatching {
                socketManager.ensureConnected()
                socketManager.joinChatList()
            }.onFailure { error ->
                onError(error.message ?: "Не удалось подключить realtime списка чатов")
            }

            socketManager.chatListLastEvents.collect { event ->
                runCatching { applyChatListLastEvent(event) }.onFailure { error ->
                    onError(error.message ?: "Не удалось обновить чат из realtime")
                    // Falls back to a full reload so the row is not left stale after a failed
                    // merge.
                    runCatching { refresh() }.onFailure { onError(it.message ?: "Не удалось перечитать список чатов") }
                }
            }
        }
    }

    private suspend fun applyChatListLastEvent(event: ChatListLastEvent) {
        val current = chatDao.getChatById(event.chatId)
        // Unknown chat without a title: reload the whole list instead of storing a partial entry
        if (current == null && event.title.isNullOrBlank()) {
            refresh()
            return
        }
        // Priority is text, then attachment, then sticker, then the old preview. For example, a
        // blank text with hasAttachments shows "[Вложение]".
        val lastText = when {
            !event.lastText.isNullOrBlank() -> event.lastText
            event.hasAttachments -> "[Вложение]"
            event.hasSticker -> "[Стикер]"
            else -> current?.lastText
        }
        chatDao.upsertChat(
            ChatEntity(
                id = event.chatId,
                title = event.title ?: current?.title ?: "Чат #${event.chatId}",
                isPrivate = event.isPrivate ?: current?.isPrivate ?: false,
                isArchived = event.isArchived ?: current?.isArchived ?: false,
                unreadCount = event.unreadCount ?: current?.unreadCount ?: 0,
                lastAt = event.lastAt ?: current?.lastAt,
                lastText = lastText,
                lastUser = event.lastUser ?: current?.lastUser,
            )
        )
    }

    private fun ChatDto.toEntity() = ChatEntity(
        id = id,
        title = title,
        isPrivate = isPrivate,
        isArchived = isArchived,
        unreadCount = unreadCount,
        lastAt = lastAt,
        lastText = lastText,
        lastUser = lastUser,
    )
}
