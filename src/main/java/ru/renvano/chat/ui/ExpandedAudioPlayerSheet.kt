/*
 * Shows the full audio player as a modal bottom sheet and supplies helpers that turn playback
 * times into slider fractions and clock text. The sheet reads a snapshot of AudioPlaybackUiState
 * and sends every action to ChatAudioController: seek, pause, play of the given URL, and clear.
 * The sheet and ExpandedAudioPlayerSheetBody share a local dragging flag and slider value. These
 * let the thumb follow playback until the user grabs it, so position updates don't fight the drag.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.renvano.chat.core.media.AudioPlaybackUiState
import ru.renvano.chat.core.media.ChatAudioController

/**
 * Share of the track played, 0..1; an unknown (zero) duration gives 0.
 */
internal fun progressFraction(position: Long, duration: Long): Float =
    if (duration <= 0L) 0f else (position.toFloat() / duration).coerceIn(0f, 1f)

/**
 * "m:ss", or "h:mm:ss" from an hour on; negatives count as 0.
 */
internal fun formatDuration(ms: Long): String {
    // Milliseconds are truncated to whole seconds. For example, 3_725_400 ms gives 3725 s, which
    // is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // Under an hour the minutes are not padded, so 65_000 ms gives "1:05". Locale.ROOT keeps ASCII
    // digits whatever the device locale.
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }
}

/**
 * Expanded player: seek slider with position and duration, back to the start, play/pause and
 * close (which clears the player).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpandedAudioPlayerSheet(
    controller: ChatAudioController,
    playback: AudioPlaybackUiState,
    currentUrl: String,
    onDismiss: () -> Unit,
) {
    // A negative duration becomes 0. With a known duration the position is clamped into it, so a
    // position of 95_000 in a 90_000 ms track shows 90_000. With an unknown duration only negative
    // positions are cut.
    val safeDuration = playback.durationMs.coerceAtLeast(0L)
    val safePosition = if (safeDuration > 0L) playback.positionMs.coerceIn(0L, safeDuration) else playback.positionMs.coerceAtLeast(0L)
    val dragging = remember { mutableStateOf(false) }
    // Both states are remembered once per sheet and survive recomposition. The slider starts at
    // the position seen on first composition.
    val sliderValue = remember { mutableFloatStateOf(safePosition.toFloat()) }
    // The thumb follows playback except while the user drags it.
    LaunchedEffect(safePosition) {
        // While dragging, position updates are dropped. The effect reruns only when safePosition
        // changes, so once dragging is false the next position change moves the thumb back to
        // playback.
        if (!dragging.value) sliderValue.floatValue = safePosition.toFloat()
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(bottom = 16.dp)) {
            Text(
                text = playback.title.ifBlank { "Аудио" },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 14.dp),
            )
            // The body is built and invoked at once. It reads and writes the shared dragging and
            // sliderValue states and reports seeks through controller::seekTo.
            ExpandedAudioPlayerSheetBody(
                isPlaying = playback.isPlaying,
                dragging = dragging,
                sliderValue = sliderValue,
                safePosition = safePosition,
                safeDuration = safeDuration,
                onSeek = controller::seekTo,
            )()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = { controller.seekTo(0L) },
                    modifier = Modifier.semantics { contentDescription = "С начала" },
                    content = seekToStartIcon,
                )
                // While playing, the button pauses. Otherwise it asks the controller to play or
                // toggle currentUrl, passing the current title.
                FilledIconButton(
                    onClick = {
                        if (playback.isPlaying) controller.pause() else controller.playOrToggle(currentUrl, playback.title)
                    },
                ) {
                    // Invoked directly: handing the icon object over as the content lambda fails at
                    // run time, as the Compose compiler does not bridge a composable function supertype.
                    if (playback.buffering) bufferingIndicator() else ExpandedAudioPlayerPlayIcon(playback.isPlaying)()
                }
                // Close calls controller.clear() before onDismiss. Dismissing the sheet by swipe
                // or scrim runs only onDismiss and leaves the controller as it is.
                OutlinedButton(
                    onClick = {
                        controller.clear()
                        onDismiss()
                    },
                    modifier = Modifier.semantics { contentDescription = "Закрыть" },
                    content = closeIcon,
                )
            }
        }
    }
}
