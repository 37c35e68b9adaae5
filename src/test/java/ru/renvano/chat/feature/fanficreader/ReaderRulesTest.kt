/*
 * Unit-tests the reader's rules. It covers how exceptions and server error bodies become user
 * messages, how ReaderPrefs clamps appearance values and keeps one position per fanfic, and how
 * FanficReaderViewModel handles failed and overlapping chapter loads. Some tests use the app's own
 * API client. Others point a client at a MockWebServer whose queued or delayed answers fix the
 * order of responses.
 */
package ru.renvano.chat.feature.fanficreader

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderLastLocation
import ru.renvano.chat.core.datastore.ReaderPrefs
import ru.renvano.chat.core.datastore.ReaderThemeKey
import ru.renvano.chat.core.datastore.readerPrefsDataStore
import ru.renvano.chat.feature.afterLateAnswers
import ru.renvano.chat.feature.answering
import ru.renvano.chat.feature.apiClientAt
import ru.renvano.chat.feature.app
import ru.renvano.chat.feature.await
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
    @Test
    fun errorTextsOfFailedLoads() {
        // Built from an error Response with an empty body, so only the status code can shape the
        // message.
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        assertEquals("Глава недоступна без авторизации", http(403).toUserMessage())
        assertEquals("Глава не найдена", http(404).toUserMessage())
        // Codes other than 403 and 404 put the number into the text.
        assertEquals("Ошибка загрузки главы (502)", http(502).toUserMessage())
        assertEquals("Нет сети", IllegalStateException("Нет сети").toUserMessage())
        // A blank message falls back to the generic text, as a missing one does.
        assertEquals("Не удалось открыть главу", IllegalStateException(" ").toUserMessage())
        assertEquals("Не удалось открыть главу", RuntimeException().toUserMessage())

        // MockWebServer answers in the order responses were queued, one per request, so the five
        // loads below meet the five bodies in turn.
        val server = MockWebServer()
        listOf(
            """{"ok":false,"error":"not_found","message":"Глава удалена автором"}""",
            """{"ok":false,"error":"not_found"}""",
            """{"ok":false,"error":"age_restricted"}""",
            """{"ok":false,"error":"server_busy"}""",
            """{"ok":true,"chapter":{"id":1}}""",
        ).forEach { server.enqueue(MockResponse().setBody(it)) }
        server.start()
        val repository = FanficReaderRepository(apiClientAt(server.url("/").toString()))
        // runCatching keeps each failure, and the message of the thrown exception is what gets
        // compared.
        val texts = (1..5).map { runCatching { runBlocking { repository.load(1, 1) } }.exceptionOrNull()?.message }
        // Shut down before the assertion, so the server stops even when the assertion fails.
        server.shutdown()
        // A server message wins; otherwise not_found and age_restricted map to fixed texts, and an
        // unknown code or the bare ok body gets the generic text.
        assertEquals(
            listOf("Глава удалена автором", "Глава не найдена", "Глава недоступна без авторизации", "Не удалось загрузить главу", "Не удалось загрузить главу"),
            texts,
        )
    }

    @Test
    fun prefsClampAppearanceAndKeepOnePositionPerFanfic() = runBlocking {
        val prefs = ReaderPrefs(app)
        prefs.saveAppearance(ReaderAppearance(fontSizeSp = 99, lineHeight = 1f, sidePaddingDp = 0, maxWidthDp = 5000, theme = ReaderThemeKey.SEPIA, fullscreenEnabled = true))
        // Each value is clamped on save: 99 becomes 30, 1.0 becomes 1.35, 0 becomes 8 and 5000
        // becomes 1080, while the theme and fullscreen flag are kept.
        assertEquals(ReaderAppearance(30, 1.35f, 8, 1080, ReaderThemeKey.SEPIA, true), prefs.appearanceFlow().first())
        // Values written by an older version are clamped on read; an unknown theme is DARK.
        app.readerPrefsDataStore.edit {
            // Writes raw keys straight into the DataStore, so saveAppearance's clamping is
            // bypassed and only the read side is tested.
            it[intPreferencesKey("reader_font_size_sp")] = 3
            it[stringPreferencesKey("reader_theme")] = "NEON"
        }
        val read = prefs.appearanceFlow().first()
        // The stored 3 reads back as 16.
        assertEquals(16, read.fontSizeSp)
        assertEquals(ReaderThemeKey.DARK, read.theme)
        // Restores the defaults, because the DataStore outlives the test.
        prefs.saveAppearance(ReaderAppearance())

        prefs.saveLastLocation(fanficId = 41, chapterId = 7, progress = 1.7f)
        prefs.saveLastLocation(fanficId = 42, chapterId = 9, progress = -0.2f)
        // Progress is clamped into 0..1 (1.7 becomes 1 and -0.2 becomes 0); a fanfic that was
        // never saved gives a null chapter and 0.
        assertEquals(ReaderLastLocation(7, 1f), prefs.lastLocationFlow(41).first())
        assertEquals(ReaderLastLocation(9, 0f), prefs.lastLocationFlow(42).first())
        assertEquals(ReaderLastLocation(null, 0f), prefs.lastLocationFlow(43).first())
    }

    @Test
    fun failedSwitchKeepsTheShownChapterAndRetryReloadsIt() {
        // The constructor starts loading chapter 101 through the real API.
        val vm = FanficReaderViewModel(1, 101, FanficReaderRepository(app.apiClient))
        assertEquals(101L, vm.state.await { it.chapter != null }.chapter?.id)
        // Chapter 0 is not a valid id and 101 is already shown; neither call leaves a switch
        // running.
        vm.loadChapter(0)
        vm.loadChapter(101)
        assertEquals(false, vm.state.value.switching)

        vm.loadChapter(999)
        val failed = vm.state.await { !it.switching }
        // A failed switch sets the error but keeps chapter 101 on screen.
        assertEquals("Глава не найдена", failed.error)
        assertEquals(101L, failed.chapter?.id)

        // reload loads the shown chapter again and clears the error.
        vm.reload()
        val reloaded = vm.state.await { !it.switching && it.error == null }
        assertEquals(101L, reloaded.chapter?.id)
        assertNull(reloaded.error)
        vm.dispose()
    }

    @Test
    fun aLateAnswerForAnEarlierChapterDoesNotReplaceTheLaterOne() {
        // Answers for chapter 102 are held back; each body echoes the last path segment as the
        // chapter id.
        val server = answering(late = { it.path!!.endsWith("/102") }) {
            """{"ok":true,"fanfic":{"id":1,"title":"t","author":{"id":1,"username":"a"}},"chapter":{"id":${it.path!!.substringAfterLast('/')}},"navigation":{}}"""
        }
        val vm = FanficReaderViewModel(1, 101, FanficReaderRepository(apiClientAt(server.url("/").toString())))
        vm.state.await { it.chapter != null }
        vm.loadChapter(102)
        vm.loadChapter(103)
        // 103 was requested after 102, so it is the one shown even though 102 answers later.
        assertEquals(103L, vm.state.await { !it.switching }.chapter?.id)
        // Once the held-back answer for 102 has arrived, the shown chapter is still 103.
        afterLateAnswers()
        assertEquals(103L, vm.state.value.chapter?.id)
        // Going back to the shown chapter while another loads keeps the shown one.
        vm.loadChapter(102)
        vm.loadChapter(103)
        afterLateAnswers()
        assertEquals(103L, vm.state.value.chapter?.id)
        vm.dispose()
        server.shutdown()
    }
}
