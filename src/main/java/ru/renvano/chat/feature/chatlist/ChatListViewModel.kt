package ru.renvano.chat.feature.chatlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel списка чатов.
 * Комбинирует поток чатов из репозитория с признаками загрузки и ошибки
 * и предоставляет состояние UI.
 */
class ChatListViewModel(
    private val repository: ChatListRepository,
) : ViewModel() {

    private val loading = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    // Агрегируем поток чатов и флаги загрузки/ошибки в один UI state
    val state: StateFlow<ChatListUiState> =
        combine(repository.observeChats(), loading, error) { chats, isLoading, err ->
            ChatListUiState(chats = chats, loading = isLoading, error = err)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatListUiState())

    /**
     * Realtime errors share the error flow with refresh, so a later refresh clears a realtime
     * message and a realtime message can replace a refresh failure.
     */
    init {
        // При открытии экрана запускаем обновление списка
        refresh()
        // Подключаем realtime-обновления; сообщения об ошибках попадают в состояние
        repository.bindRealtime(viewModelScope) { message ->
            error.value = message
        }
    }

    /**
     * Обновить список чатов через репозиторий; при неудаче выставить сообщение об ошибке.
     */
    fun refresh() {
        viewModelScope.launch {
            loading.value = true
            error.value = null
            // Because runCatching catches the failure, loading is still reset to false below, and
            // the message falls back to fixed text when the exception has none.
            runCatching { repository.refresh() }
                .onFailure { e -> error.value = e.message ?: "Не удалось загрузить чаты" }
            loading.value = false
        }
    }
}
