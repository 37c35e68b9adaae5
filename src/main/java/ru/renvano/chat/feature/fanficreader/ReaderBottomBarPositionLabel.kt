/*
 * The bottom-bar version of the position label also shows the position text, or the chapters
 * caption when the label is blank.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReaderBottomBarPositionLabel(positionLabel: String) {
    Text(
        text = positionLabel.ifBlank { "Главы" },
    )
}
