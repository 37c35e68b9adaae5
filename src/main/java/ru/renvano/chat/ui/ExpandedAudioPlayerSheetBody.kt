/*
 * Draws the body of the expanded audio sheet: a status line, a progress bar, a seek slider and
 * position and duration labels. The caller owns the dragging flag and sliderValue. While a drag is
 * under way, the bar and the left label show the slider value, not safePosition. When a drag ends,
 * the clamped value goes to onSeek once, and then dragging is cleared.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * safePosition and safeDuration are read as plain values. Only dragging and sliderValue are state
 * that this body writes.
 */
internal class ExpandedAudioPlayerSheetBody(
    private val isPlaying: Boolean,
    private val dragging: MutableState<Boolean>,
    private val sliderValue: MutableFloatState,
    private val safePosition: Long,
    private val safeDuration: Long,
    private val onSeek: (Long) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The status text follows the isPlaying flag passed in, not any live state.
            Text(
                text = if (isPlaying) "Играет в фоне" else "На паузе",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // While the slider is being dragged, its value is shown instead of the playback position.
            LinearProgressIndicator(
                progress = {
                    progressFraction(
                        position = if (dragging.value) sliderValue.floatValue.toLong() else safePosition,
                        duration = safeDuration,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // The thumb always reads sliderValue, so outside a drag it moves only if the caller
            // updates that state. The range upper bound is maxOf(1, safeDuration), so a duration
            // of 0 gives 0..1 rather than an empty range. In that case the slider is disabled
            // anyway.
            Slider(
                value = sliderValue.floatValue,
                onValueChange = { value ->
                    dragging.value = true
                    sliderValue.floatValue = value.coerceIn(
                        minimumValue = 0f,
                        maximumValue = maxOf(1L, safeDuration).toFloat(),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = safeDuration > 0L,
                valueRange = 0f..maxOf(1L, safeDuration).toFloat(),
                steps = 0,
                onValueChangeFinished = {
                    onSeek(
                        sliderValue.floatValue.toLong().coerceIn(
                            minimumValue = 0L,
                            maximumValue = maxOf(1L, safeDuration),
                        ),
                    )
                    dragging.value = false
                },
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same dragging rule as the progress bar, so the label matches the bar
                // during a drag.
                Text(
                    text = formatDuration(
                        if (dragging.value) sliderValue.floatValue.toLong() else safePosition,
                    ),
                    style = MaterialTheme.typography.labelLarge,
                )
                // A duration of zero or less shows a placeholder instead of a formatted time.
                Text(
                    text = if (safeDuration > 0L) formatDuration(safeDuration) else "—:—",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
