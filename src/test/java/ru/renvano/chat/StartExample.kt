/*
 * A smoke test that boots the whole app in Robolectric at a fixed phone size with native graphics,
 * so the screenshot holds rendered pixels.
 */
package ru.renvano.chat

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.renvano.chat.core.media.ChatAudioService

/**
 * Starts the app: MainActivity in Robolectric against the server named by `renvano.server`
 * (README, "Start"). It does the host's part and no more: binds the media service as a device
 * would, launches MainActivity, lets it run, writes `target/start.png` and prints the texts shown.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RenvaNoApp>()
        // Robolectric does not bind services by itself. Registering the created service's binder
        // for its component name lets the app's bindService call reach this instance.
        val service = Robolectric.buildService(ChatAudioService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChatAudioService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        runAndroidComposeUiTest<MainActivity> {
            // Thirty rounds of idle-wait plus 100ms sleep give about three seconds. The sleeps let
            // work outside the Compose clock, such as network replies, progress.
            repeat(30) { waitForIdle(); Thread.sleep(100) }
            val view = activity!!.window.decorView
            // The bitmap matches the decor view, whose size comes from the qualifiers: 411x891dp
            // at xxhdpi's 3x density is 1233x2673 pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The unmerged tree lists text inside merged nodes such as buttons separately. A node
            // can hold several text entries, hence flatMap.
            onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("screen: $it") }
        }
        // The service is destroyed only after the UI run, so it stays bound for the whole time the
        // activity is up.
        service.destroy()
    }
}
