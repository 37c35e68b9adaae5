/*
 * Draws the expanded player's play or pause icon. The isPlaying flag fixed at construction picks
 * Pause while playing and PlayArrow otherwise, each with its own content description.
 */
package ru.renvano.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * isPlaying is a plain value, so the icon changes only when the caller builds a new instance.
 */
internal class ExpandedAudioPlayerPlayIcon(
    private val isPlaying: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
        )
    }
}
