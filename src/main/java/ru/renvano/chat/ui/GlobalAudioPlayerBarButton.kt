/*
 * A round play/pause button tied to shared audio playback: it reads AudioPlaybackUiState from the
 * given State and sends taps to ChatAudioController for one URL and title. A tap pauses when
 * playback is running and otherwise calls playOrToggle. The icon shows pause while playing, a
 * small spinner while buffering, and a play arrow in every other case.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.renvano.chat.core.media.AudioPlaybackUiState
import ru.renvano.chat.core.media.ChatAudioController

internal class GlobalAudioPlayerBarButton(
    private val playbackState: State<AudioPlaybackUiState>,
    private val controller: ChatAudioController,
    private val currentUrl: String,
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        // Reading the State through a delegate inside this composable subscribes it to playback
        // changes, so the button recomposes whenever isPlaying or buffering changes.
        val playback by playbackState
        IconButton(
            onClick = {
                if (playback.isPlaying) {
                    controller.pause()
                } else {
                    // This branch also runs while buffering, because buffering alone leaves
                    // isPlaying false.
                    controller.playOrToggle(currentUrl, title)
                }
            },
            modifier = Modifier.size(40.dp),
        ) {
            // isPlaying is checked before buffering, so if both flags were true at once the pause
            // icon would win over the spinner.
            when {
                playback.isPlaying -> {
                    Icon(
                        imageVector = Icons.Default.Pause,
                        contentDescription = "Пауза",
                    )
                }
                playback.buffering -> {
                    // The 18dp spinner with a 2dp stroke fits inside the 40dp button in place of
                    // the icon.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                }
                else -> {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Воспроизвести",
                    )
                }
            }
        }
    }
}
