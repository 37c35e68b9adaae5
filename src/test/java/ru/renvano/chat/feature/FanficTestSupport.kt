package ru.renvano.chat.feature

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.Shadows.shadowOf
import ru.renvano.chat.RenvaNoApp

// Shared by the fanfic tests: the app as Robolectric starts it, a plain activity to host
// composables, and waits for what the stub server answers.

internal val app: RenvaNoApp get() = ApplicationProvider.getApplicationContext()

/** Lets runAndroidComposeUiTest<ComponentActivity> start without a manifest entry. */
internal fun registerHostActivity() {
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, atLeast: Int = 1) {
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().size >= atLeast }
}

/** Runs the main looper until the flow's value passes, as the view models write on Main. */
internal fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 10_000
    while (!predicate(value)) {
        check(System.currentTimeMillis() < end) { "timed out at $value" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return value
}

internal fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}
