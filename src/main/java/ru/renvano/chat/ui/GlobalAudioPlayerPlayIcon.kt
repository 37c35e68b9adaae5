/*
 * Draws the global player's play or pause icon from a shared playback state. It reads
 * playback.value inside invoke, so the icon is redrawn when isPlaying changes.
 */
package ru.renvano.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.renvano.chat.core.media.AudioPlaybackUiState

internal class GlobalAudioPlayerPlayIcon(
    private val playback: State<AudioPlaybackUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both the icon and its description come from the same isPlaying value, so they always
        // agree.
        Icon(
            imageVector = if (playback.value.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (playback.value.isPlaying) "Пауза" else "Воспроизвести",
        )
    }
}
