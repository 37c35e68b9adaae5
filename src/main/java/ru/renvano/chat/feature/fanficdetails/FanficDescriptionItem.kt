/*
 * List item that passes the fanfic's description and a fixed heading to HtmlDetailBlock to be
 * shown.
 */
package ru.renvano.chat.feature.fanficdetails

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.renvano.chat.core.model.FanficDetailDto

internal class FanficDescriptionItem(
    private val fanfic: FanficDetailDto
) : UiListItem {
    @Composable
    override fun LazyItemScope.Content() {
        HtmlDetailBlock("Описание", fanfic.description)
    }
}
