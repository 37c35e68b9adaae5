/*
 * Exercises the chapter reader route end to end under Robolectric. Since no page is laid out, it
 * reads the HTML handed to loadDataWithBaseURL through the WebView shadow. The tests cover
 * appearance changes saved to ReaderPrefs, link handling by the WebView client, chapter
 * navigation, restoring and saving the scroll position, and the error state. setUp resets the
 * appearance first. The scroll test swaps the WebView's internal provider through reflection to
 * fake the content height and load progress.
 */
package ru.renvano.chat.feature.fanficreader

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewProvider
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import java.lang.reflect.Proxy
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderLastLocation
import ru.renvano.chat.core.datastore.ReaderPrefs
import ru.renvano.chat.feature.app
import ru.renvano.chat.feature.findWebView
import ru.renvano.chat.feature.registerHostActivity
import ru.renvano.chat.feature.waitForText

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FanficReaderScreenTest {
    /**
     * A new ReaderPrefs on each access; every instance reads the app's DataStore, so values
     * written by the screen are visible here.
     */
    private val prefs get() = ReaderPrefs(app)

    @Before
    fun setUp() {
        registerHostActivity()
        // The reader's DataStore outlives a test, so each starts from the default appearance.
        runBlocking { prefs.saveAppearance(ReaderAppearance()) }
    }

    /**
     * Searches the activity's view tree; the !! fails the test if no WebView has been added yet.
     */
    private fun AndroidComposeUiTest<ComponentActivity>.webView(): WebView =
        checkNotNull(activity).window.decorView.findWebView()!!

    /** Waits until the WebView was given a document holding every one of the parts. */
    private fun AndroidComposeUiTest<ComponentActivity>.awaitDocument(vararg parts: String) = waitUntil(timeoutMillis = 10_000) {
        // Before any document is loaded, the text is empty, so no part matches and the wait goes
        // on.
        val html = activity?.window?.decorView?.findWebView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()
        // Every part must appear in the same, most recent document.
        parts.all { it in html }
    }

    @Test
    fun chapterShowsInTheChosenAppearance() = runAndroidComposeUiTest<ComponentActivity> {
        setContent { FanficReaderRoute(1, 101, app.apiClient, onBack = {}) }
        // 21px and the dark background are what the default appearance reset in setUp produces.
        awaitDocument("Ветер третий день", "Короткое вступление", "font-size:21px", "background:#121417")
        onNodeWithContentDescription("Оформление").performClick()
        onNodeWithContentDescription("Размер шрифта: больше").performClick()
        // One press of the larger-font button moves the size from 21 to 22 px.
        awaitDocument("font-size:22px")
        onNodeWithText("Сепия").performClick()
        awaitDocument("font-size:22px", "background:#F4ECD8")
        // The new size is written to the prefs as well, not only into the page.
        assertEquals(22, runBlocking { prefs.appearanceFlow().first() }.fontSizeSp)

        // A link tapped in the chapter opens in another app, not in the reader.
        val web = webView()
        // A hand-made main-frame GET with a user gesture, as a tap on a link would produce.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/map")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the URL itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        // nextStartedActivity returns the intent the activity started for the link.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/map", opened.action to opened.dataString)
    }

    @Test
    fun prevNextAndContentsSwitchChapters() = runAndroidComposeUiTest<ComponentActivity> {
        setContent { FanficReaderRoute(1, 101, app.apiClient, onBack = {}) }
        awaitDocument("Ветер третий день")
        // Chapter 101 is the first of three, so there is no previous chapter.
        onNodeWithContentDescription("Предыдущая глава").assertIsNotEnabled()
        onNodeWithContentDescription("Следующая глава").performClick()
        awaitDocument("Марк причалил")
        // The "2 из 3" counter opens the contents list, where "Весна" is the third chapter.
        onNodeWithText("2 из 3").performClick()
        onNodeWithText("Весна").performClick()
        awaitDocument("Лёд у берега")
        onNodeWithText("3 из 3").assertExists()
        onNodeWithContentDescription("Следующая глава").assertIsNotEnabled()
    }

    @Test
    fun positionIsRestoredAndSaved() = runAndroidComposeUiTest<ComponentActivity> {
        // Saved at the halfway point of chapter 102 before the route is opened.
        runBlocking { prefs.saveLastLocation(fanficId = 1, chapterId = 102, progress = 0.5f) }
        setContent { FanficReaderRoute(1, 102, app.apiClient, onBack = {}) }
        awaitDocument("Марк причалил")
        // Lets the saved location reach the screen before the page reports its end.
        Thread.sleep(300)
        waitForIdle()
        val web = webView()
        // Robolectric lays out no page: the stand-in provider reports a 3000 px tall page, fully loaded.
        val real = ReflectionHelpers.getField<WebViewProvider>(web, "mProvider")
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            when (method.name) {
                "getContentHeight" -> 3000
                "getProgress" -> 100
                else -> method.invoke(real, *(args ?: emptyArray()))
            }
        }
        ReflectionHelpers.setField(web, "mProvider", provider)
        // The code scales the content height by density and subtracts the view's height to get the
        // scrollable range; e.g. density 1 and height 0 give 3000.
        val range = (3000 * web.resources.displayMetrics.density).toInt() - web.height
        // The restore is driven from onPageFinished, which is called on the UI thread as the
        // WebView would call it.
        runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, null) }
        waitForIdle()
        // Progress 0.5 should scroll to half the range, rounded; a range of 1000 gives 500.
        assertEquals((range * 0.5f).roundToInt(), web.scrollY)

        // Scrolling to the bottom should save progress 1 for chapter 102.
        runOnUiThread { web.scrollTo(0, range) }
        waitUntil(timeoutMillis = 10_000) {
            waitForIdle()
            runBlocking { prefs.lastLocationFlow(1).first() } == ReaderLastLocation(102, 1f)
        }
    }

    @Test
    fun unknownChapterShowsItsErrorWithRetry() = runAndroidComposeUiTest<ComponentActivity> {
        // 999 is a chapter the server does not have.
        setContent { FanficReaderRoute(1, 999, app.apiClient, onBack = {}) }
        waitForText("Глава не найдена")
        onNodeWithText("Повторить").performClick()
        waitForText("Глава не найдена")
        // In the error state, no WebView is added to the view tree.
        assertTrue(activity?.window?.decorView?.findWebView() == null)
    }
}
