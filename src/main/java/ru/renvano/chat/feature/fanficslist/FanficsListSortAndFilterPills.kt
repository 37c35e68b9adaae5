/*
 * Renders three pills in a FlowRow. Two of them pick the sort mode by sending its string code to
 * onSortChange, and the third toggles the filter panel.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

internal class FanficsListSortAndFilterPills(
    private val state: FanficsListUiState,
    private val onSortChange: (String) -> Unit,
    private val onToggleFilters: () -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // A sortMode other than "published" or "updated" highlights neither sort pill.
        SortPill(
            label = "Сначала новые",
            selected = state.sortMode == "published",
            onClick = { onSortChange("published") },
        )
        SortPill(
            label = "Недавно обновлённые",
            selected = state.sortMode == "updated",
            onClick = { onSortChange("updated") },
        )
        // Both the label and the selection follow filtersExpanded. The click calls onToggleFilters
        // with no argument, so the caller flips the flag.
        SortPill(
            label = if (state.filtersExpanded) "Скрыть фильтры" else "Показать фильтры",
            selected = state.filtersExpanded,
            onClick = onToggleFilters,
        )
    }
}
