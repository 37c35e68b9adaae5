/*
 * Loads one fanfic's details on construction and publishes them as a read-only StateFlow. Each
 * load marks the state as loading, awaits the repository on the main dispatcher, then replaces the
 * state with the item or an error text. dispose cancels the scope and any pending request.
 */
package ru.renvano.chat.feature.fanficdetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FanficDetailsViewModel(
  private val fanficId: Long,
  private val repository: FanficDetailsRepository
) {
  private val job: Job = SupervisorJob()
  private val scope = CoroutineScope(job + Dispatchers.Main.immediate)

  private val _state = MutableStateFlow(FanficDetailsUiState())
  val state: StateFlow<FanficDetailsUiState> = _state.asStateFlow()

  init {
    load()
  }

  fun load() {
    // Ignores repeat calls while a request is in flight.
    if (_state.value.loading) return
    _state.value = _state.value.copy(loading = true, error = null)

    scope.launch {
      try {
        val response = repository.load(fanficId)
        _state.value = FanficDetailsUiState(loading = false, item = response.item, error = null)
      } catch (e: Throwable) {
        // Uses a fixed text when the exception carries no message.
        _state.value = FanficDetailsUiState(
          loading = false,
          item = null,
          error = e.message ?: "Не удалось загрузить страницу работы"
        )
      }
    }
  }

  fun dispose() {
    scope.cancel()
  }
}
