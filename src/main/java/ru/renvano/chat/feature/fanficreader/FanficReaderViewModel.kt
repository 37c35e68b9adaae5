/*
 * Loads fanfic chapters in its own coroutine scope and publishes each result as a
 * FanficReaderUiState through a StateFlow. loadChapter marks the state as loading or switching,
 * cancels any earlier request and starts a new one through the repository; success replaces the
 * whole state and records the current chapter, while failure sets an error. The owner calls
 * dispose to stop work that is still running.
 */
package ru.renvano.chat.feature.fanficreader

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FanficReaderViewModel(
    private val fanficId: Long,
    initialChapterId: Long,
    private val repository: FanficReaderRepository
) {
    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * state updates on the main thread.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(FanficReaderUiState())
    val state: StateFlow<FanficReaderUiState> = _state.asStateFlow()

    /**
     * Changes only after a successful load, so reload retries the last chapter that loaded, or the
     * initial one.
     */
    private var currentChapterId: Long = initialChapterId
    private var loadJob: Job? = null

    init {
        loadChapter(initialChapterId)
    }

    fun loadChapter(chapterId: Long, force: Boolean = false) {
        if (chapterId <= 0L) return
        // Skips the request when this chapter is already shown and no other is loading; force
        // bypasses the check for retry.
        if (!force && chapterId == currentChapterId && _state.value.chapter != null && loadJob?.isActive != true) return

        // Example: the first load has no chapter, so loading is true; moving from chapter 3 to 4
        // keeps chapter 3 visible with switching true.
        val hadContent = _state.value.chapter != null && _state.value.fanfic != null
        _state.value = FanficReaderUiState(
            loading = !hadContent,
            switching = hadContent,
            fanfic = _state.value.fanfic,
            chapter = _state.value.chapter,
            navigation = _state.value.navigation,
            error = null
        )

        // A newer load cancels the one still running, so a late answer never replaces it.
        loadJob?.cancel()
        loadJob = scope.launch {
            // runCatching also catches the CancellationException of a cancelled job, and the check
            // below keeps it from showing as an error.
            runCatching {
                repository.load(
                    fanficId = fanficId,
                    chapterId = chapterId
                )
            }.onSuccess { response ->
                currentChapterId = chapterId
                _state.value = FanficReaderUiState(
                    loading = false,
                    switching = false,
                    fanfic = response.fanfic,
                    chapter = response.chapter,
                    navigation = response.navigation,
                    error = null
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                // Keep the already shown chapter when switching fails
                _state.value = if (hadContent) {
                    _state.value.copy(
                        loading = false,
                        switching = false,
                        error = throwable.toUserMessage()
                    )
                } else {
                    FanficReaderUiState(
                        loading = false,
                        switching = false,
                        fanfic = null,
                        chapter = null,
                        navigation = null,
                        error = throwable.toUserMessage()
                    )
                }
            }
        }
    }

    fun reload() {
        loadChapter(chapterId = currentChapterId, force = true)
    }

    fun dispose() {
        // Cancels the job with any load in flight, and loads launched later in this scope do not
        // run.
        scope.cancel()
    }
}
