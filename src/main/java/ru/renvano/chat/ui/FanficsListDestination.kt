/*
 * Renders the fanfics list screen for one navigation destination, feeding it a state object fixed
 * at construction. The search, filter, sort, paging and refresh callbacks go to
 * FanficsListViewModel, some as bound method references and others as wrapper objects built around
 * it. Opening a fanfic instead goes to the NavHostController, which pushes the details route built
 * from that fanfic's id.
 */
package ru.renvano.chat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.renvano.chat.feature.fanficslist.FanficsListScreen
import ru.renvano.chat.feature.fanficslist.FanficsListUiState
import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

/**
 * Content of the fanfics list destination: binds the list screen to its view model
 * and opens a fanfic's details route on selection.
 */
class FanficsListDestination(
    private val fanficsState: FanficsListUiState,
    private val fanficsVm: FanficsListViewModel,
    private val nav: NavHostController,
) {
    /**
     * Runs on each composition of the destination, and the screen always receives the fanficsState
     * captured in the constructor, so showing newer state needs a new instance.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each handler is remembered under the view model or nav controller it wraps, so
        // recomposition reuses the same lambda or wrapper and rebuilds it only when that key
        // changes. Selecting id 42, for example, navigates to AppRoutes.fanfic(42).
        FanficsListScreen(
            state = fanficsState,
            onRefresh = remember(fanficsVm) { fanficsVm::refresh },
            onLoadMore = remember(fanficsVm) { FanficsListLoadMore(fanficsVm) },
            onQueryChange = remember(fanficsVm) { FanficsListQueryChange(fanficsVm) },
            onFandomChange = remember(fanficsVm) { FanficsListFandomChange(fanficsVm) },
            onAuthorChange = remember(fanficsVm) { fanficsVm::onAuthorChange },
            onRatingChange = remember(fanficsVm) { fanficsVm::onRatingChange },
            onCategoryChange = remember(fanficsVm) { fanficsVm::onCategoryChange },
            onTagsChange = remember(fanficsVm) { fanficsVm::onTagsChange },
            onCharactersChange = remember(fanficsVm) { fanficsVm::onCharactersChange },
            onCatalogModeChange = remember(fanficsVm) { fanficsVm::onCatalogModeChange },
            onAiFilterChange = remember(fanficsVm) { fanficsVm::onAiFilterChange },
            onSortChange = remember(fanficsVm) { FanficsListSortChange(fanficsVm) },
            onSubmitSearch = remember(fanficsVm) { FanficsListSubmitSearch(fanficsVm) },
            onToggleFilters = remember(fanficsVm) { FanficsListToggleFilters(fanficsVm) },
            onOpenFanfic = remember(nav) { { id: Long -> nav.navigate(AppRoutes.fanfic(id)) } },
        )
    }
}
