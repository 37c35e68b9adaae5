/*
 * Plays chat audio through a media session controller connected to ChatAudioService and publishes
 * the player's state as a StateFlow. Construction starts an asynchronous connection and a polling
 * loop. A play request made before the connection finishes is parked and replayed once the
 * controller arrives. Each command, player event and poll tick rebuilds the whole state in
 * syncState. All of this runs on the main thread, through Dispatchers.Main.immediate and the main
 * executor.
 */
package ru.renvano.chat.core.media

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatAudioController(private val appContext: Context) {
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    // Request remembered until the session controller is connected
    private var pendingPlay: Triple<String, String, String?>? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AudioPlaybackUiState())
    val state: StateFlow<AudioPlaybackUiState> = _state.asStateFlow()
    /**
     * All three callbacks resync; onEvents passes the reporting player, the other two fall back to
     * the connected controller.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) { syncState(player) }
        override fun onIsPlayingChanged(isPlaying: Boolean) { syncState() }
        override fun onPlaybackStateChanged(playbackState: Int) { syncState() }
    }

    init {
        connect()
        // Poll the player so the playback position keeps updating
        scope.launch {
            while (isActive) {
                syncState()
                // At 250 ms the position updates about four times a second even when no player
                // event fires.
                delay(250)
            }
        }
    }

    /**
     * Blank URLs are ignored. Without a controller the request is stored and a connection started.
     * With one, the loaded URL toggles between pause and play, and any other URL replaces the item
     * and starts it.
     */
    fun playOrToggle(url: String, title: String = "Аудио", mime: String? = null) {
        val absolute = absoluteUrl(url) ?: return
        val currentController = controller
        if (currentController == null) {
            pendingPlay = Triple(absolute, title, mime)
            connect()
            return
        }
        // The media ID is set to the absolute URL below, so this comparison identifies the loaded
        // item.
        val sameItem = currentController.currentMediaItem?.mediaId == absolute
        if (sameItem) {
            if (currentController.isPlaying) currentController.pause() else currentController.play()
        } else {
            val item = MediaItem.Builder()
                .setMediaId(absolute)
                .setUri(absolute)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist("Story Reader").build())
                .build()
            currentController.setMediaItem(item)
            currentController.prepare()
            currentController.playWhenReady = true
        }
        syncState(currentController)
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0; with no controller only the state resync runs, and
        // that returns early.
        controller?.seekTo(positionMs.coerceAtLeast(0L))
        syncState()
    }

    fun pause() { controller?.pause(); syncState() }
    fun stop() { controller?.stop(); syncState() }
    fun clear() {
        controller?.run { stop(); clearMediaItems() }
        // Set directly because syncState returns without change when no controller exists.
        _state.value = AudioPlaybackUiState()
    }

    private fun connect() {
        // Prevents a second build while one controller is connected or pending.
        if (controller != null || controllerFuture != null) return
        val token = SessionToken(appContext, ComponentName(appContext, ChatAudioService::class.java))
        controllerFuture = MediaController.Builder(appContext, token).buildAsync().also { future ->
            future.addListener({
                val result = runCatching { future.get() }
                result.onSuccess { built ->
                    controller = built
                    controllerFuture = null
                    built.addListener(listener)
                    syncState(built)
                    pendingPlay?.let { (url, title, mime) ->
                        pendingPlay = null
                        playOrToggle(url, title, mime)
                    }
                }.onFailure {
                    // Clearing the future lets the next connect() retry; a parked request stays
                    // until then.
                    controllerFuture = null
                }
            }, ContextCompat.getMainExecutor(appContext))
        }
    }

    private fun syncState(player: Player? = controller) {
        val current = player ?: return
        // Unknown durations, such as the negative C.TIME_UNSET, become 0.
        val duration = current.duration.takeIf { it > 0L } ?: 0L
        // Position is kept within 0 and the duration; with duration 0 the upper bound is the
        // position itself, so position 5000 with unknown duration stays 5000.
        _state.value = AudioPlaybackUiState(
            currentUrl = current.currentMediaItem?.mediaId,
            title = current.mediaMetadata.title?.toString().orEmpty(),
            durationMs = duration,
            positionMs = current.currentPosition.coerceAtLeast(0L).coerceAtMost(duration.takeIf { it > 0L } ?: current.currentPosition.coerceAtLeast(0L)),
            isPlaying = current.isPlaying,
            buffering = current.playbackState == Player.STATE_BUFFERING
        )
    }

    private fun absoluteUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // A relative value such as audio/a.mp3 is joined to the base with exactly one slash
        // between them.
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        val base = (System.getProperty("renvano.server") ?: "https://media.example/").trimEnd('/')
        return base + if (value.startsWith("/")) value else "/$value"
    }
}
