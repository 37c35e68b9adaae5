/*
 * Checks the app's audio controller against a bound media service. It covers paths made absolute
 * against the stub server's base URL, a repeated request for the current URL that toggles pause
 * instead of reloading, blank paths that change nothing, and seeks held inside the track. Each
 * step drives the controller and then waits on the service's player or on the controller's state
 * flow, because both change asynchronously. playVoice is the shared first step that leaves the
 * voice clip playing and seekable before positions are checked.
 */
package ru.renvano.chat.core.media

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.renvano.chat.ui.BoundAudioService
import ru.renvano.chat.ui.idleUntil
import ru.renvano.chat.ui.settleUntil
import ru.renvano.chat.ui.shellApp

/** The controller's rules over the in-process media session and the stub's WAV files. */
@RunWith(AndroidJUnit4::class)
class ChatAudioControllerTest {
    /**
     * Binds the audio service around each test and exposes its player, which the tests read to see
     * what the controller actually asked for.
     */
    @get:Rule
    val audioService = BoundAudioService()

    /**
     * The trailing slash is cut so the expected URL has exactly one slash between base and path,
     * which is what both the bare and the slash-led path must resolve to.
     */
    private val base = System.getProperty("renvano.server")!!.trimEnd('/')
    private val voice = "$base/files/uploads/seed-voice.wav"
    /**
     * Getters, not stored values, so every wait below reads the controller's latest state instead
     * of a snapshot.
     */
    private val controller get() = shellApp.audioController
    private val state get() = controller.state.value

    /** Plays until the item is playing and seekable; the clock stands still from there. */
    private fun playVoice(path: String) {
        controller.playOrToggle(path, "Голосовое")
        idleUntil { state.isPlaying && audioService.player.isCurrentMediaItemSeekable }
    }

    @Test
    fun sameUrlTogglesAndPathsResolveAgainstTheServer() {
        // Asked before the session is connected: the request waits for it.
        playVoice("files/uploads/seed-voice.wav")
        assertEquals(voice, state.currentUrl)

        // With a leading slash it is the same item, so it pauses instead of reloading.
        controller.playOrToggle("/files/uploads/seed-voice.wav", "Голосовое")
        settleUntil { !audioService.player.playWhenReady }
        assertFalse(state.isPlaying)
        assertEquals(voice, state.currentUrl)

        // A blank path is ignored and the loaded item stays current.
        controller.playOrToggle("   ")
        assertEquals(voice, state.currentUrl)

        val chapter = "$base/files/audio/north-wind-1.wav"
        controller.playOrToggle(chapter, "Глава 1")
        // A different URL replaces the item and its title and starts playing at once, with no
        // toggle.
        settleUntil { audioService.player.currentMediaItem?.mediaId == chapter }
        assertTrue(audioService.player.playWhenReady)
        assertEquals("Глава 1", state.title)
    }

    @Test
    fun positionIsClampedToTheTrack() {
        playVoice("files/uploads/seed-voice.wav")
        controller.pause()
        idleUntil { !audioService.player.playWhenReady }
        // Paused, the clock may run; a seek sent before the controller learns the item is
        // seekable is dropped, so it is repeated until it lands.
        idleUntil { controller.seekTo(1_000); state.positionMs == 1_000L }
        // A negative target is clamped up: -500 ms shows as 0.
        controller.seekTo(-500)
        idleUntil { state.positionMs == 0L }
        // Past the end: the position shown stops at the duration.
        controller.seekTo(5_000)
        // The seed voice clip lasts 2 s, so a 5 000 ms seek reads back as 2 000 with no wait.
        assertEquals(2_000L, state.positionMs)
    }
}
