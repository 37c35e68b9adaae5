/*
 * Places LoadMoreBlock as a lazy-list item, feeding it state.loadingMore and passing taps straight
 * to onLoadMore.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FanficsListLoadMoreItem(
    private val state: FanficsListUiState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        LoadMoreBlock(loadingMore = state.loadingMore, onLoadMore = onLoadMore)
    }
}
