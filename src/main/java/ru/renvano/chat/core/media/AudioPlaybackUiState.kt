/*
 * Immutable snapshot of the audio player that the UI renders.
 */
package ru.renvano.chat.core.media

data class AudioPlaybackUiState(
    val currentUrl: String? = null,
    val title: String = "",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val isPlaying: Boolean = false,
    val buffering: Boolean = false
)
