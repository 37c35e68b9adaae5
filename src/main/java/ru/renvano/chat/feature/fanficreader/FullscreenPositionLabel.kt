/*
 * Shows the position label as text in a row, replacing a blank or whitespace-only label with a
 * chapters caption.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FullscreenPositionLabel(positionLabel: String) {
    Text(text = positionLabel.ifBlank { "Главы" })
}
