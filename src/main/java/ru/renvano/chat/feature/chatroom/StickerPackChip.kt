package ru.renvano.chat.feature.chatroom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.renvano.chat.core.model.StickerPackDto

/**
 * Renders a single sticker-pack chip.
 *
 * The chip is shown as selected when its pack is the one currently selected
 * in [state]; clicking it passes the pack to [onSelectStickerPack].
 */
internal class StickerPackChip(
    private val items: List<StickerPackDto>,
    private val state: ChatRoomUiState,
    private val onSelectStickerPack: (StickerPackDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws; the caller's lazy list is expected to size
        // itself to items.
        val pack = items[index]
        // Selection matches by id, and the click lambda is rebuilt only when the callback or pack
        // changes.
        FilterChip(
            selected = state.selectedStickerPack?.id == pack.id,
            onClick = remember(onSelectStickerPack, pack) { { onSelectStickerPack(pack) } },
            label = { StickerPackChipLabel(pack) },
        )
    }
}
