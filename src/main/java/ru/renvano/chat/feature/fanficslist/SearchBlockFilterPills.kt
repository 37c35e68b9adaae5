/*
 * Shows three AI-filter pills in a flow row, each given whether state.aiFilter matches its key and
 * a click action sending that key to onAiFilterChange.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun FlowRowScope.SearchBlockFilterPills(
    state: FanficsListUiState,
    onAiFilterChange: (String) -> Unit,
) {
    // Each click lambda is remembered with onAiFilterChange as its key, so the same instance is
    // reused across recompositions until the callback changes.
    SortPill("Все ИИ", state.aiFilter == "ai", remember(onAiFilterChange) { { onAiFilterChange("ai") } })
    SortPill("Сгенерировано", state.aiFilter == "generated", remember(onAiFilterChange) { { onAiFilterChange("generated") } })
    SortPill("Отредактировано", state.aiFilter == "edited", remember(onAiFilterChange) { { onAiFilterChange("edited") } })
}
