/*
 * Gives the fanfic tests waits and fixtures that keep Robolectric's main looper moving. View-model
 * writes land on Main, so await and afterLateAnswers idle that looper themselves between polls.
 * apiClientAt builds the app's real ApiClient against another server by changing the
 * renvano.server property only around the constructor. answering builds a MockWebServer whose
 * chosen replies are held back a second, so tests can see how late answers are handled.
 * findWebView searches a view tree depth first.
 */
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.core.network.ApiClient

// Shared by the fanfic tests: the app as Robolectric starts it, a plain activity to host
// composables, and waits for what the stub server answers.

internal val app: RenvaNoApp get() = ApplicationProvider.getApplicationContext()

/** Lets runAndroidComposeUiTest<ComponentActivity> start without a manifest entry. */
internal fun registerHostActivity() {
    // Skips the entry if it is already present, so every test may call this.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, atLeast: Int = 1) {
    // Waits up to 10 s for at least atLeast matching nodes, so a caller can wait for a text to
    // appear twice; substring allows partial matches.
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().size >= atLeast }
}

/** Runs the main looper until the flow's value passes, as the view models write on Main. */
internal fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T {
    // The deadline is wall-clock time. Each round idles the main looper, then sleeps 10 ms so
    // background threads can post their results.
    val end = System.currentTimeMillis() + 10_000
    while (!predicate(value)) {
        // On timeout the failure message carries the last value seen.
        check(System.currentTimeMillis() < end) { "timed out at $value" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return value
}

/** The app's own client, pointed at [url] in place of the stub. */
internal fun apiClientAt(url: String): ApiClient {
    // The client takes the address from this property while it is built. The property is set only
    // for the constructor and restored in finally, even if construction throws.
    val saved = System.getProperty("renvano.server")
    System.setProperty("renvano.server", url)
    return try { ApiClient(app, app.sessionPrefs) } finally { System.setProperty("renvano.server", saved) }
}

/** A server that answers each request with [body]; the requests that [late] picks get it a second later. */
internal fun answering(late: (RecordedRequest) -> Boolean, body: (RecordedRequest) -> String) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        // Every request gets a default 200 with the computed body; for the requests that late
        // picks, the headers are held back 1 s.
        override fun dispatch(request: RecordedRequest) =
            MockResponse().setBody(body(request)).apply { if (late(request)) setHeadersDelay(1, TimeUnit.SECONDS) }
    }
}

/** Lets a late answer arrive, then runs what it posted to the main looper. */
internal fun afterLateAnswers() {
    // 1.5 s outlasts the 1 s delay from answering; idling then runs whatever the late response
    // posted to Main.
    Thread.sleep(1_500)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Depth first in child order: returns the first WebView found, or null if the tree has none.
 */
internal fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}
