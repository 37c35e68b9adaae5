/*
 * Renders two catalog pills in a FlowRow. Each is highlighted when state.catalogMode equals its
 * code, and a tap sends that code to onCatalogModeChange.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

internal class FanficsListCatalogModePills(
    private val state: FanficsListUiState,
    private val onCatalogModeChange: (String) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Any catalogMode other than "human" or "ai" leaves both pills unselected.
        SortPill(
            label = "Обычные",
            selected = state.catalogMode == "human",
            onClick = { onCatalogModeChange("human") },
        )
        SortPill(
            label = "ИИ",
            selected = state.catalogMode == "ai",
            onClick = { onCatalogModeChange("ai") },
        )
    }
}
