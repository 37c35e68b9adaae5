/*
 * Draws a compact audio bar from the controller's state flow and draws nothing while that state
 * has no current URL. The state is read once per recomposition, so the title, the progress and the
 * button all come from the same snapshot. A tap on the bar sets a saveable flag that shows the
 * expanded sheet, and the sheet's dismiss callback clears that flag. The small icon properties
 * build a new composable lambda on each read and hold no state.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.renvano.chat.core.media.ChatAudioController

/**
 * This is a getter, so each read returns a new lambda. The spinner is 20 dp wide with a 2 dp
 * stroke.
 */
internal val bufferingIndicator: @Composable () -> Unit get() = { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }

internal val playIcon: @Composable () -> Unit get() = { Icon(Icons.Default.PlayArrow, null) }

/**
 * The RowScope receiver means this can only be invoked inside a Row's content.
 */
internal val seekToStartIcon: @Composable RowScope.() -> Unit get() = { Icon(Icons.Default.Refresh, null) }

internal val closeIcon: @Composable RowScope.() -> Unit get() = { Icon(Icons.Default.Close, null) }

/**
 * Player bar shown while the controller has a current item: play/pause (a spinner while
 * buffering), title, progress and close. A tap on the bar opens the expanded sheet.
 */
@Composable
fun GlobalAudioPlayerBar(controller: ChatAudioController, modifier: Modifier = Modifier) {
    // The State holder is kept as well as its value because it is passed on to the button builder
    // below.
    val playbackState = controller.state.collectAsStateWithLifecycle()
    val playback = playbackState.value
    // Keyed on the item, so a cleared or new one starts with the sheet closed.
    var expanded by rememberSaveable(playback.currentUrl) { mutableStateOf(false) }
    // The early return comes after rememberSaveable, so the flag's slot exists in both cases. With
    // no URL, neither the bar nor the sheet is drawn.
    val currentUrl = playback.currentUrl ?: return
    Surface(
        onClick = { expanded = true },
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            // Progress is given as a lambda, so progressFraction runs when the indicator reads it,
            // using this snapshot's position and duration.
            LinearProgressIndicator(
                progress = { progressFraction(playback.positionMs, playback.durationMs) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The call returns a composable lambda, which is invoked at once inside this Row.
                GlobalAudioPlayerBarButton(playbackState, controller, currentUrl, playback.title)()
                // A blank title falls back to a fixed label. weight(1f) gives the text the width
                // left between the buttons, cut with an ellipsis on one line.
                Text(
                    text = playback.title.ifBlank { "Аудио" },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
                // The inner button handles its own click, so closing does not also open the sheet.
                IconButton(onClick = { controller.clear() }) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть плеер")
                }
            }
        }
    }
    // The sheet is emitted after the Surface, outside it, and gets the same snapshot and URL.
    if (expanded) {
        ExpandedAudioPlayerSheet(controller, playback, currentUrl, onDismiss = { expanded = false })
    }
}
