/*
 * List item that gives the author's notes for the fanfic, under a fixed heading, to
 * HtmlDetailBlock.
 */
package ru.renvano.chat.feature.fanficdetails

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.renvano.chat.core.model.FanficDetailDto

internal class FanficNotesItem(
    private val fanfic: FanficDetailDto
) : UiListItem {
    @Composable
    override fun LazyItemScope.Content() {
        HtmlDetailBlock("Примечания автора", fanfic.notes)
    }
}
