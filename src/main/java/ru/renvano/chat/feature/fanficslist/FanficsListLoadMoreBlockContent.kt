/*
 * Supplies the inside of a row-shaped load-more control: a small spinner while loadingMore is
 * true, otherwise a text label.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FanficsListLoadMoreBlockContent(
    private val loadingMore: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        // Only one child is emitted at a time, so the label is gone for as long as loadingMore
        // stays true.
        if (loadingMore) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text("Показать ещё")
        }
    }
}
