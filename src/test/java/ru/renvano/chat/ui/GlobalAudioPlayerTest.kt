/*
 * Drives the app's audio controller and its global player bar over real playback. A rule binds the
 * in-process media service before the activity starts. The test then starts a track through the
 * controller and uses the UI to toggle, open the sheet, seek and close. At each step it checks
 * both the controller's state flow and the session's player. Steps that need playback time use
 * idleUntil to advance the Robolectric clock, while pause checks use settleUntil so the clock
 * stays still.
 */
package ru.renvano.chat.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.renvano.chat.MainActivity

/** The global player bar and its sheet over real playback of the stub's WAV in Robolectric. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class GlobalAudioPlayerTest {
    /**
     * Declared as a rule so the binding is in place before runAndroidComposeUiTest launches the
     * activity.
     */
    @get:Rule
    val audioService = BoundAudioService()

    @Before
    fun setUp() = markUpToDate()

    @Test
    fun barPlaysTogglesSeeksAndCloses() = runAndroidComposeUiTest<MainActivity> {
        val controller = shellApp.audioController
        val state = controller.state
        // Robolectric's AudioTrack counts all it is given as played, so the short WAV could end
        // between two steps; repeated, it keeps playing until the bar pauses it.
        audioService.player.repeatMode = Player.REPEAT_MODE_ONE
        // playOrToggle runs on the UI thread, and the title passed here is the text the bar shows,
        // which the next wait looks for.
        runOnUiThread { controller.playOrToggle("/files/uploads/seed-voice.wav", "Голосовое") }
        waitForText("Голосовое")
        // Waits for seekability as well as playback because the SetProgress seek below needs a
        // seekable item; on timeout the message carries the current state value.
        idleUntil({ state.value }) { state.value.isPlaying && audioService.player.isCurrentMediaItemSeekable }
        val player = audioService.player
        // Paused, the clock is held: Robolectric's AudioTrack would count what the player keeps
        // buffering as played.
        onNodeWithContentDescription("Пауза").performClick()
        // Both the player's playWhenReady and the controller state are checked, so the session and
        // the app's state agree before the next click.
        settleUntil { !player.playWhenReady && !state.value.isPlaying }
        onNodeWithContentDescription("Воспроизвести").performClick()
        idleUntil { state.value.isPlaying }
        onNodeWithContentDescription("Пауза").performClick()
        settleUntil { !player.playWhenReady && !state.value.isPlaying }

        // Clicking the title in the bar opens the sheet, whose status text and slider are checked
        // below.
        onNodeWithText("Голосовое").performClick()
        waitForText("На паузе")
        // The slider is found by its SetProgress action rather than by text; 1_000f is taken as
        // milliseconds, since the next wait expects positionMs of exactly 1000.
        onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1_000f) }
        idleUntil { state.value.positionMs == 1_000L }
        waitForText("0:01")
        // A second time label, 0:02, must be present next to the position shown after the seek.
        onNodeWithText("0:02").assertExists()

        // Closing must clear currentUrl in the controller state and remove the bar's title from
        // the tree.
        onNodeWithContentDescription("Закрыть").performClick()
        waitForIdle()
        assertNull(state.value.currentUrl)
        onNodeWithText("Голосовое").assertDoesNotExist()
    }
}
