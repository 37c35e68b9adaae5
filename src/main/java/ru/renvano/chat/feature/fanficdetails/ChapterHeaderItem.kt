/*
 * Renders one chapter's header as a full-width padded column of three text lines, styled from the
 * current Material theme: a kind label, the chapter title and a fixed caption.
 */
package ru.renvano.chat.feature.fanficdetails

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.renvano.chat.core.model.FanficChapterDto

internal class ChapterHeaderItem(
    private val chapter: FanficChapterDto,
    private val index: Int
) {
    @Composable
    fun Content() {
        // ifBlank falls back when kind_label is empty or only whitespace; index is zero-based, so
        // index 0 yields "Глава 1" and index 4 yields "Глава 5".
        val label = chapter.kind_label.ifBlank { "Глава ${index + 1}" }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = chapter.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The caption is a constant, and Content sets no click modifier anywhere in this
            // column.
            Text(
                text = "Открыть главу",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
