/*
 * Draws one clickable card per chapter in the contents sheet, looking the chapter up by index in a
 * fixed list. The current chapter, matched by id against currentChapterId, gets a tinted container
 * color and contrasting text colors. A tap passes that chapter's id to onSelect. The heading from
 * chapterHeading() is always shown, and the trimmed title is shown only when it differs from that
 * heading.
 */
package ru.renvano.chat.feature.fanficreader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.renvano.chat.core.model.FanficChapterNavItemDto

/**
 * Holds the list and the selection callback so the item composable can be called with just an
 * index; items[index] throws for an index outside the list.
 */
internal class ChapterContentsSheetItem(
    private val items: List<FanficChapterNavItemDto>,
    private val currentChapterId: Long,
    private val onSelect: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: FanficChapterNavItemDto = items[index]
        // With unique ids only one card is highlighted, and a currentChapterId that matches no
        // item highlights none.
        val isCurrent = item.id == currentChapterId
        val chapterNumberLabel = item.chapterHeading()

        // The title is shown only when it adds something beyond the heading.
        val titleDifferent = with(receiver = item.title.trim()) {
            // Example: the title "  Chapter 1 " trims to "Chapter 1"; if chapterHeading() also
            // returns "Chapter 1", the title row is skipped, and a blank title is always skipped.
            isNotBlank() && this != chapterNumberLabel
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(item.id) },
            shape = RoundedCornerShape(20.dp),
            color = if (isCurrent) {
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
            } else {
                MaterialTheme.colorScheme.surfaceColorAtElevation(elevation = 1.dp)
            }
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = chapterNumberLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isCurrent) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                )

                if (titleDifferent) {
                    Text(
                        text = item.title.trim(),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Medium,
                        color = if (isCurrent) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }
                    )
                }
            }
        }
    }
}
