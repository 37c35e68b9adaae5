/*
 * Drives one chat room screen by keeping a single ChatRoomUiState in a MutableStateFlow and
 * replacing it through copying update calls. At construction it starts the socket collectors;
 * start() then loads history once, marks the newest message read and connects the room, while
 * stop(), which onCleared also runs, leaves the room and clears typing state. Sending, editing,
 * sticker sending and deleting set sending, call the repository inside runCatching and fold the
 * result or error back into state. mergeIncoming keeps messages unique by id and sorted by id.
 * Repository failures and server codes become display text through toUserMessage.
 */
package ru.renvano.chat.feature.chatroom

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.renvano.chat.core.model.MessageDto

/**
 * chatId scopes every room-specific repository call, from loading and marking read to typing
 * notices and leaving the room.
 */
class ChatRoomViewModel(
    internal val chatId: Long,
    internal val repository: ChatRoomRepository,
) : ViewModel() {

    /**
     * Internal visibility lets code in the same module write the state, while the UI only sees the
     * read-only state view below.
     */
    internal val _state = MutableStateFlow(ChatRoomUiState())
    val state: StateFlow<ChatRoomUiState> = _state.asStateFlow()

    /**
     * typingNames is keyed by user id and holds the names shown to the user. typingExpiryJobs
     * holds at most one pending job per user id, which removeTypingUser cancels.
     */
    internal val typingNames = mutableMapOf<Long, String>()
    internal val typingExpiryJobs = mutableMapOf<Long, Job>()
    /**
     * Records that a typing=true notice went out with no matching false yet, so true is sent once
     * per burst of input and false only after a true.
     */
    private var outgoingTypingActive = false
    private var outgoingTypingStopJob: Job? = null
    /**
     * Makes start() run once per view model; stop() never resets it, so calling start() again
     * after stop() does nothing.
     */
    private var started = false

    /**
     * Each socket stream is collected by its own collector class, which holds the rules for it.
     */
    init {
        // Each collector runs in viewModelScope, so collection ends when that scope is cancelled.
        viewModelScope.launch {
            repository.observeConnectionState().collect(ConnectionStateCollector(this@ChatRoomViewModel))
        }
        viewModelScope.launch {
            // This collector also receives the CoroutineScope of its own launch block, in addition
            // to the view model.
            repository.observeLiveMessages(chatId).collect(IncomingMessageCollector(this@ChatRoomViewModel, this))
        }
        viewModelScope.launch {
            repository.observeDeletedMessages(chatId).collect(DeletedMessageCollector(this@ChatRoomViewModel))
        }
        viewModelScope.launch {
            repository.observeTyping(chatId).collect(TypingEventCollector(this@ChatRoomViewModel))
        }
        viewModelScope.launch {
            repository.observeSocketErrors().collect(ErrorMessageCollector(this@ChatRoomViewModel))
        }
    }

    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            // Clears any earlier error so that only failures from this start are shown.
            _state.update { it.copy(loading = true, error = null) }
            // A load failure is caught and the list falls back to empty; the error is held back
            // until after connecting, so the room still connects.
            val initial = runCatching { repository.loadInitial(chatId) }
            val loadError = initial.exceptionOrNull()
            val messages = initial.getOrDefault(emptyList())
            // Ordering by id is the same invariant that mergeIncoming keeps for later messages.
            _state.update { it.copy(messages = messages.sortedBy { message -> message.id }) }
            // A failure to clear the local unread count is ignored and does not stop the start
            // sequence.
            runCatching { repository.clearUnreadLocal(chatId) }
            // The newest message is the one with the highest id, e.g. ids 3, 7, 5 lead to
            // markRead(chatId, 7); an empty list marks nothing.
            val latest = messages.maxByOrNull { message -> message.id }
            if (latest != null) {
                runCatching { repository.markRead(chatId, latest.id) }
            }
            val connectResult = runCatching { repository.connectRoom(chatId) }
            // The load error wins over the connect error: if both fail the load error is shown, if
            // only connect fails its error is shown, and if neither fails the error becomes null.
            val shownError = loadError ?: connectResult.exceptionOrNull()
            _state.update {
                it.copy(
                    loading = false,
                    error = shownError?.toUserMessage(),
                )
            }
        }
    }

    /**
     * Typing=false is sent before leaving the room; afterwards the expiry jobs are cancelled, the
     * names cleared and an empty typing list published so no one stays shown as typing.
     */
    fun stop() {
        stopOutgoingTyping()
        repository.leaveRoom(chatId)
        typingExpiryJobs.values.forEach { it.cancel() }
        typingExpiryJobs.clear()
        typingNames.clear()
        publishTypingUsers()
    }

    /**
     * Any edit to the input closes the sticker panel but leaves the emoji panel open. No typing
     * notices go out while a message is being edited.
     */
    fun onInputChange(value: String) {
        _state.update { it.copy(input = value, showStickerPanel = false) }
        if (_state.value.editingMessage != null) return
        if (value.isBlank()) {
            stopOutgoingTyping()
            return
        }
        if (!outgoingTypingActive) {
            outgoingTypingActive = true
            repository.sendTyping(chatId, true)
        }
        // Each change restarts an 1,800 ms timer: keystrokes at 0 ms and 1,000 ms send true once
        // and false at about 2,800 ms.
        outgoingTypingStopJob?.cancel()
        outgoingTypingStopJob = viewModelScope.launch {
            delay(1_800)
            stopOutgoingTyping()
        }
    }

    /**
     * While editing, the action saves the edit and needs non-blank text; otherwise a message may
     * have blank text if attachments are present, and blank text is then sent as null.
     */
    fun sendPrimaryAction() {
        val currentState = _state.value
        val text = currentState.input.trim()

        if (currentState.editingMessage != null) {
            if (text.isBlank()) return
            saveEdit(currentState.editingMessage, text)
            return
        }

        if (text.isBlank() && currentState.attachments.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            stopOutgoingTyping()
            // The reply id and attachments are read from state when the coroutine runs, while the
            // text comes from the snapshot taken before launching.
            val replyToId = _state.value.replyToMessage?.id
            runCatching {
                repository.sendMessage(
                    chatId = chatId,
                    text = text.takeIf { it.isNotBlank() },
                    replyToId = replyToId,
                    attachments = _state.value.attachments,
                )
            }.onSuccess { message ->
                mergeIncoming(message)
                // Success clears the draft, attachments and reply; on failure they are kept so the
                // user can send again.
                _state.update {
                    it.copy(
                        sending = false,
                        input = "",
                        attachments = emptyList(),
                        replyToMessage = null,
                    )
                }
            }.onFailure { err ->
                _state.update { it.copy(sending = false, error = err.toUserMessage()) }
            }
        }
    }

    /**
     * On success the returned message replaces the old one by id through mergeIncoming and edit
     * mode ends; on failure edit mode and input stay.
     */
    private fun saveEdit(editingMessage: MessageDto, newText: String) {
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            runCatching { repository.editMessage(editingMessage.id, newText) }
                .onSuccess { updated ->
                    mergeIncoming(updated)
                    _state.update {
                        it.copy(
                            sending = false,
                            input = "",
                            editingMessage = null,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { it.copy(sending = false, error = err.toUserMessage()) }
                }
        }
    }

    /**
     * Opening either panel closes the other, so at most one of them is shown.
     */
    fun toggleEmojiPanel() {
        _state.update { it.copy(showEmojiPanel = !it.showEmojiPanel, showStickerPanel = false) }
    }

    /**
     * Going through onInputChange appends the emoji at the end and applies the same typing notice
     * and sticker panel rules as typed input.
     */
    fun pickEmoji(emoji: String) {
        onInputChange(_state.value.input + emoji)
    }

    fun toggleStickerPanel() {
        val next = !_state.value.showStickerPanel
        _state.update { it.copy(showStickerPanel = next, showEmojiPanel = false) }
        // A non-forced load reuses packs that are already in state.
        if (next) {
            loadStickerPacks(force = false)
        }
    }

    fun selectStickerPack(packId: Long) {
        _state.update { it.copy(selectedStickerPackId = packId) }
    }

    /**
     * A sticker leaves the text draft and attachments untouched and only clears the reply target
     * on success.
     */
    fun sendSticker(stickerItemId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            val replyToId = _state.value.replyToMessage?.id
            runCatching { repository.sendSticker(chatId, stickerItemId, replyToId) }
                .onSuccess { message ->
                    mergeIncoming(message)
                    _state.update { it.copy(sending = false, replyToMessage = null) }
                }
                .onFailure { err ->
                    _state.update { it.copy(sending = false, error = err.toUserMessage()) }
                }
        }
    }

    /**
     * Earlier entries win on duplicate uris and the list is capped at 10: eight attached items
     * plus four new distinct ones keep the first two new ones and drop the last two.
     */
    fun addPickedAttachments(items: List<PendingAttachmentUi>) {
        if (items.isEmpty()) return
        _state.update { state ->
            state.copy(
                showEmojiPanel = false,
                showStickerPanel = false,
                attachments = (state.attachments + items).distinctBy { it.uri }.take(10),
            )
        }
    }

    /**
     * Removes every attachment whose uri matches; an unknown uri leaves the list unchanged.
     */
    fun removeAttachment(uri: String) {
        _state.update { state ->
            state.copy(attachments = state.attachments.filterNot { it.uri == uri })
        }
    }

    fun openMessageActions(message: MessageDto) {
        _state.update { it.copy(messageActions = message) }
    }

    fun dismissMessageActions() {
        _state.update { it.copy(messageActions = null) }
    }

    /**
     * Starting a reply ends any edit, so reply and edit modes never hold at the same time.
     */
    fun beginReply(message: MessageDto) {
        _state.update {
            it.copy(
                replyToMessage = message,
                editingMessage = null,
                messageActions = null,
            )
        }
    }

    fun cancelReply() {
        _state.update { it.copy(replyToMessage = null) }
    }

    /**
     * Edit mode loads the message text into the input (null content becomes empty) and drops the
     * reply and attachments, since saving an edit only sends text.
     */
    fun beginEdit(message: MessageDto) {
        _state.update {
            it.copy(
                editingMessage = message,
                input = message.content.orEmpty(),
                replyToMessage = null,
                attachments = emptyList(),
                messageActions = null,
                showEmojiPanel = false,
                showStickerPanel = false,
            )
        }
    }

    /**
     * Cancelling clears the input rather than restoring the draft that was there before the edit
     * began.
     */
    fun cancelEdit() {
        _state.update {
            it.copy(
                editingMessage = null,
                input = "",
            )
        }
    }

    /**
     * Closes the actions sheet and stores the message that confirmDelete will act on.
     */
    fun askDelete(message: MessageDto) {
        _state.update {
            it.copy(
                messageActions = null,
                deleteTarget = message,
            )
        }
    }

    fun dismissDeleteDialog() {
        _state.update { it.copy(deleteTarget = null) }
    }

    fun confirmDelete() {
        // Does nothing when no target is set.
        val target = _state.value.deleteTarget ?: return
        viewModelScope.launch {
            _state.update { it.copy(sending = true, error = null) }
            runCatching { repository.deleteMessage(target.id) }
                .onSuccess {
                    // Success removes the message locally by id and closes the dialog; on failure
                    // deleteTarget is kept, so the dialog stays open with the error.
                    _state.update { current ->
                        current.copy(
                            sending = false,
                            deleteTarget = null,
                            messages = current.messages.filterNot { it.id == target.id },
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { it.copy(sending = false, error = err.toUserMessage()) }
                }
        }
    }

    /**
     * Each opening starts from an empty title.
     */
    fun showCreatePackDialog() {
        _state.update {
            it.copy(
                showCreatePackDialog = true,
                newPackTitle = "",
            )
        }
    }

    fun dismissCreatePackDialog() {
        _state.update {
            it.copy(
                showCreatePackDialog = false,
                newPackTitle = "",
            )
        }
    }

    fun onNewPackTitleChange(value: String) {
        _state.update { it.copy(newPackTitle = value) }
    }

    /**
     * A title that is blank after trimming is ignored. The creatingPack flag is shared with
     * sticker upload.
     */
    fun createStickerPack() {
        val title = _state.value.newPackTitle.trim()
        if (title.isBlank()) return

        viewModelScope.launch {
            _state.update { it.copy(creatingPack = true, stickerError = null) }

            runCatching { repository.createStickerPack(title) }
                .onSuccess { response ->
                    val created = response.pack
                    // A reply with ok false, or with no pack, counts as failure; the server's
                    // error text, or the default text, goes through String.toUserMessage.
                    if (!response.ok || created == null) {
                        val message = response.error ?: "Не удалось создать набор"
                        _state.update {
                            it.copy(
                                creatingPack = false,
                                stickerError = message.toUserMessage(),
                            )
                        }
                        return@onSuccess
                    }

                    // Forces a reload and selects the new pack; the reload is skipped if a sticker
                    // load is already running.
                    loadStickerPacks(force = true, selectPackId = created.id)
                    _state.update {
                        it.copy(
                            creatingPack = false,
                            showCreatePackDialog = false,
                            newPackTitle = "",
                        )
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            creatingPack = false,
                            stickerError = err.toUserMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Nothing happens without a selected pack or with an empty uri list.
     */
    fun uploadStickerItems(uriStrings: List<String>) {
        val packId = _state.value.selectedStickerPack?.id ?: return
        if (uriStrings.isEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(creatingPack = true, stickerError = null) }

            runCatching { repository.uploadStickerItems(packId, uriStrings) }
                .onSuccess { responses ->
                    // Only a failed item that carries an error text stops the reload
                    val failedError = responses.firstOrNull { !it.ok && it.error != null }?.error
                    if (failedError != null) {
                        _state.update {
                            it.copy(
                                creatingPack = false,
                                stickerError = failedError.toUserMessage(),
                            )
                        }
                        return@onSuccess
                    }

                    // Reloads the packs so the uploaded items appear, keeping the same pack
                    // selected.
                    loadStickerPacks(force = true, selectPackId = packId)
                    _state.update { it.copy(creatingPack = false) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            creatingPack = false,
                            stickerError = err.toUserMessage(),
                        )
                    }
                }
        }
    }

    /**
     * A running load blocks every new call; a non-forced call is also skipped once packs are in
     * state, while a forced one always reloads.
     */
    fun loadStickerPacks(force: Boolean, selectPackId: Long? = null) {
        val state = _state.value
        if (state.stickerLoading) return
        if (!force && state.stickerPacks.isNotEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(stickerLoading = true, stickerError = null) }
            runCatching { repository.loadMyStickerPacks() }
                .onSuccess { response ->
                    _state.update {
                        // Selection prefers the explicit argument, then the current selection,
                        // then the first pack: with no argument, no selection and packs with ids 4
                        // and 9, pack 4 is selected.
                        val nextSelectedId = selectPackId
                            ?: it.selectedStickerPackId
                            ?: response.packs.firstOrNull()?.id
                        it.copy(
                            stickerLoading = false,
                            stickerLocked = response.locked,
                            stickerError = if (response.locked) "Стикеры доступны только меценатам" else null,
                            stickerPacks = response.packs,
                            selectedStickerPackId = nextSelectedId,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            stickerLoading = false,
                            stickerError = err.toUserMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Rebuilds the list as a map by id so the incoming message inserts or replaces, then re-sorts:
     * ids [1, 3] plus message 2 give [1, 2, 3], and an incoming id 3 replaces the old copy.
     */
    internal fun mergeIncoming(message: MessageDto) {
        _state.update { state ->
            val map = state.messages.sortedBy { it.id }.associateBy { it.id }.toMutableMap()
            map[message.id] = message
            state.copy(messages = map.values.sortedBy { it.id })
        }
    }

    /**
     * The timer is cancelled first so a pending one cannot fire later; false goes out only if a
     * true was sent before.
     */
    private fun stopOutgoingTyping() {
        outgoingTypingStopJob?.cancel()
        outgoingTypingStopJob = null
        if (outgoingTypingActive) {
            outgoingTypingActive = false
            repository.sendTyping(chatId, false)
        }
    }

    /**
     * Cancels the user's expiry job, drops the name and republishes the list; unknown ids only
     * republish.
     */
    internal fun removeTypingUser(userId: Long) {
        typingExpiryJobs.remove(userId)?.cancel()
        typingNames.remove(userId)
        publishTypingUsers()
    }

    /**
     * mutableMapOf keeps insertion order, so names appear in the order users started typing.
     */
    internal fun publishTypingUsers() {
        _state.update { it.copy(typingUsers = typingNames.values.toList()) }
    }

    /**
     * A null or blank message falls back to the exception's simple class name before mapping, so a
     * message containing "timeout" maps to the timeout text.
     */
    private fun Throwable.toUserMessage(): String {
        return message.orEmpty().ifBlank { javaClass.simpleName }.toUserMessage()
    }

    /**
     * After trimming, whole codes are compared ignoring case, then substrings are checked in the
     * order written and the first match wins; unknown text is returned trimmed and blank text
     * becomes a generic error.
     */
    internal fun String.toUserMessage(): String {
        val normalized = trim()
        return when {
            normalized.equals("not_found", ignoreCase = true) -> {
                "Чат не найден или недоступен"
            }
            normalized.equals("banned", ignoreCase = true) -> {
                "У Вас нет доступа к этому чату"
            }
            normalized.equals("muted", ignoreCase = true) -> {
                "Вы временно не можете писать в этот чат"
            }
            normalized.equals("too_long", ignoreCase = true) -> {
                "Сообщение слишком длинное"
            }
            normalized.equals("empty_message", ignoreCase = true) -> {
                "Нельзя отправить пустое сообщение"
            }
            normalized.equals("not_patron", ignoreCase = true) -> {
                "Стикеры доступны только меценатам"
            }
            normalized.equals("sticker_forbidden", ignoreCase = true) -> {
                "Этот стикер Вам недоступен"
            }
            normalized.equals("send_failed", ignoreCase = true) -> {
                "Не удалось отправить сообщение"
            }
            normalized.equals("edit_failed", ignoreCase = true) -> {
                "Не удалось сохранить правку"
            }
            normalized.equals("delete_failed", ignoreCase = true) -> {
                "Не удалось удалить сообщение"
            }
            normalized.equals("join_failed", ignoreCase = true) -> {
                "Не удалось подключить realtime для этой комнаты"
            }
            normalized.equals("connect_error", ignoreCase = true) -> {
                "Не удалось подключиться к realtime"
            }
            normalized.equals("upload_failed", ignoreCase = true) -> {
                "Не удалось загрузить вложение"
            }
            normalized.equals("file_too_large", ignoreCase = true) -> {
                "Файл слишком большой"
            }
            normalized.equals("bad_mime", ignoreCase = true) -> {
                "Этот тип файла не поддерживается"
            }
            // Substring checks depend on order: a text containing both "xhr poll error" and
            // "timeout" gets the connection text.
            normalized.contains("xhr poll error", ignoreCase = true) -> {
                "Ошибка подключения к realtime"
            }
            normalized.contains("timeout", ignoreCase = true) -> {
                "Истекло время ожидания ответа сервера"
            }
            normalized.contains("send_ack_without_message", ignoreCase = true) -> {
                "Сервер не вернул отправленное сообщение"
            }
            normalized.contains("edit_ack_without_message", ignoreCase = true) -> {
                "Сервер не вернул обновлённое сообщение"
            }
            normalized.contains("bad_message_payload", ignoreCase = true) -> {
                "Сервер вернул некорректные данные сообщения"
            }
            normalized.isBlank() -> {
                "Неизвестная ошибка"
            }
            else -> normalized
        }
    }

    /**
     * stop() makes direct calls and launches nothing, so leaving the room and sending typing=false
     * do not depend on viewModelScope still running.
     */
    override fun onCleared() {
        stop()
        super.onCleared()
    }
}
