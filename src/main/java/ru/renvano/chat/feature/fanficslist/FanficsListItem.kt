/*
 * Renders the entry at index i as a FanficCard and passes the card's id to onOpenFanfic when it is
 * tapped.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.renvano.chat.core.model.FanficCardDto

internal class FanficsListItem(
    private val items: List<Any?>,
    private val onOpenFanfic: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // Precondition: items[i] must be a FanficCardDto, otherwise this cast throws
        // ClassCastException.
        val dto: FanficCardDto = items[i] as FanficCardDto
        FanficCard(dto, onClick = { onOpenFanfic(dto.id) })
    }
}
