/*
 * Holds the fanfic list screen state in a single StateFlow and loads pages from the repository.
 * The text filters only edit the state. Sort, catalog and AI-filter changes, refresh and
 * submitSearch start a first-page load, while loadMore appends the next page. Each load snapshots
 * the state, cancels any earlier request and merges the result back on the main thread.
 */
package ru.renvano.chat.feature.fanficslist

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

class FanficsListViewModel(private val repository: FanficsListRepository) {
    private val job = SupervisorJob()
    /**
     * Main.immediate keeps every state write on the main thread, and the supervisor job lets one
     * failed child coroutine leave the scope usable.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(FanficsListUiState())
    val state: StateFlow<FanficsListUiState> = _state.asStateFlow()
    /**
     * Tracks the request in flight so the next load can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * This and the other filter setters only change the state; nothing is fetched until
     * submitSearch or refresh.
     */
    fun onQueryChange(value: String) {
        _state.value = _state.value.copy(query = value)
    }

    fun onFandomChange(value: String) {
        _state.value = _state.value.copy(fandom = value)
    }

    fun onAuthorChange(value: String) {
        _state.value = _state.value.copy(author = value)
    }

    fun onRatingChange(value: String) {
        _state.value = _state.value.copy(rating = value)
    }

    fun onCategoryChange(value: String) {
        _state.value = _state.value.copy(category = value)
    }

    fun onTagsChange(value: String) {
        _state.value = _state.value.copy(tags = value)
    }

    fun onCharactersChange(value: String) {
        _state.value = _state.value.copy(characters = value)
    }

    fun toggleFilters() {
        _state.value = _state.value.copy(filtersExpanded = !_state.value.filtersExpanded)
    }

    fun onSortChange(value: String) {
        // Any value other than "updated" becomes "published", and the method returns early when
        // the mode is unchanged, so no request is made.
        val normalized = if (value == "updated") "updated" else "published"
        if (_state.value.sortMode == normalized) return
        // Unlike a catalog change, the items stay visible while the re-sorted first page loads.
        _state.value = _state.value.copy(sortMode = normalized)
        load(1, append = false)
    }

    fun onCatalogModeChange(value: String) {
        val normalized = if (value == "ai") "ai" else "human"
        if (_state.value.catalogMode == normalized) return
        // The old items are cleared and paging is reset because results from the other catalog
        // must not be mixed in.
        _state.value = _state.value.copy(catalogMode = normalized, items = emptyList(), page = 1, pages = 1, error = null)
        load(1, append = false)
    }

    fun onAiFilterChange(value: String) {
        val normalized = when (value) {
            "generated" -> "generated"
            "edited" -> "edited"
            else -> "ai"
        }
        if (_state.value.aiFilter == normalized) return
        _state.value = _state.value.copy(aiFilter = normalized, items = emptyList(), page = 1, pages = 1, error = null)
        // The list is reset and refetched in either mode.
        load(1, append = false)
    }

    fun refresh() {
        load(1, append = false)
    }

    fun submitSearch() {
        load(1, append = false)
    }

    fun loadMore() {
        val current = _state.value
        // For example, at page 3 of 3 or while any load is running, this returns without fetching.
        if (current.loading || current.loadingMore || current.page >= current.pages) return
        load(current.page + 1, append = true)
    }

    fun dispose() {
        // The scope cannot be restarted after this, so call it only when the view model is
        // discarded.
        scope.cancel()
    }

    private fun load(page: Int, append: Boolean) {
        // The snapshot fixes the filters and the base item list for this request, even if they
        // change while it runs.
        val current = _state.value
        _state.value = if (append) {
            current.copy(loadingMore = true, error = null)
        } else {
            current.copy(loading = true, loadingMore = false, error = null)
        }
        // A newer load cancels the one still running, so a late answer never replaces it.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val loaded = repository.loadFanfics(
                    page = page,
                    query = current.query,
                    sort = current.sortMode,
                    fandom = current.fandom,
                    author = current.author,
                    rating = current.rating,
                    category = current.category,
                    tags = current.tags,
                    characters = current.characters,
                    catalogMode = current.catalogMode,
                    aiFilter = current.aiFilter,
                )
                // For example, 20 shown items plus a 20-item page 2 give 40 items. A non-append
                // load replaces the list.
                val nextItems = if (append) current.items + loaded.items else loaded.items
                _state.value = _state.value.copy(
                    items = nextItems,
                    page = loaded.page,
                    pages = loaded.pages,
                    total = loaded.total,
                    sortMode = loaded.sortMode,
                    loading = false,
                    loadingMore = false,
                    error = null,
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a superseded or disposed load is not reported as an
                // error.
                throw exception
            } catch (exception: Throwable) {
                _state.value = _state.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = exception.message ?: "Не удалось загрузить список фанфиков",
                )
            }
        }
    }
}
