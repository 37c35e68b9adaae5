/*
 * Wraps the fanfic's main details in a rounded, elevated Material surface as one list item, and
 * FanficDetailsSurfaceContent draws everything inside it.
 */
package ru.renvano.chat.feature.fanficdetails

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.renvano.chat.core.model.FanficDetailDto

internal class FanficDetailsSurfaceItem(
    private val fanfic: FanficDetailDto
) : UiListItem {
    @Composable
    override fun LazyItemScope.Content() {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp),
            tonalElevation = 4.dp,
            shadowElevation = 8.dp
        ) {
            FanficDetailsSurfaceContent(fanfic)
        }
    }
}
