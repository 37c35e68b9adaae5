/*
 * Exercises the signed-in shell through MainActivity, with a user signed in before launch. The
 * default compact window uses a drawer opened by its menu button. Tests configured with a
 * 1280dp-wide window get a permanent sidebar and no menu button. Each test navigates by visible
 * text, then checks one of the following: the selection state, the screen's contents, the server
 * session after sign-out, or the reader appearance stored in ReaderPrefs.
 */
package ru.renvano.chat.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.renvano.chat.MainActivity
import ru.renvano.chat.core.datastore.ReaderPrefs
import ru.renvano.chat.core.datastore.ReaderThemeKey

/** The signed-in shell: drawer (compact) and sidebar (expanded), Profile, Settings. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val audioService = BoundAudioService()

    @Before
    fun setUp() {
        markUpToDate()
        // Every test here starts with this seed account, whose profile is expected to show the
        // user role and the Патрон entry.
        signInBeforeStart("bob", "bob123")
    }

    @Test
    fun drawerSwitchesSections() = runAndroidComposeUiTest<MainActivity> {
        waitForDescription("Открыть меню")
        onNodeWithContentDescription("Открыть меню").performClick()
        // Чаты is the section selected at start; matching selectable nodes checks the drawer item,
        // not some other text that reads the same.
        onNode(isSelectable() and hasText("Чаты")).assertIsSelected()
        onNodeWithText("Фанфики").performClick()
        // Waits for a string from the new screen so the switch has happened before the drawer is
        // reopened.
        waitForText("Поиск по названию")
        onNodeWithContentDescription("Открыть меню").performClick()
        // Reopening the drawer shows whether the selection followed the section switch.
        onNode(isSelectable() and hasText("Фанфики")).assertIsSelected()
        onNodeWithText("Профиль").performClick()
        waitForText("Выйти")
        onNodeWithText("Патрон").assertExists()
    }

    /**
     * The wide qualifier gives an expanded window, so navigation is a sidebar and the drawer's
     * menu button must be absent.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun sidebarProfileSignsOut() = runAndroidComposeUiTest<MainActivity> {
        waitForText("Профиль")
        onNodeWithContentDescription("Открыть меню").assertDoesNotExist()
        onNodeWithText("Профиль").performClick()
        waitForText("Выйти")
        onNodeWithText("Роль: user").assertExists()
        onNodeWithText("Выйти").performClick()
        // The sign-in form coming back shows the shell was left.
        waitForText("Войти")
        // The server session is gone too, not only the screen.
        assertFalse(runBlocking { shellApp.apiClient.api.me() }.authenticated)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun settingsSaveReaderAppearance() = runAndroidComposeUiTest<MainActivity> {
        waitForText("Настройки")
        onNodeWithText("Настройки").performClick()
        waitForText("Оформление читалки")
        // The choice is written asynchronously, which is why the stored value is polled below
        // rather than read once.
        onNodeWithText("Сепия").performClick()
        val prefs = ReaderPrefs(shellApp)
        // Each poll takes one current value from the appearance flow; the wait gives up after 5
        // seconds.
        waitUntil(timeoutMillis = 5_000) { runBlocking { prefs.appearanceFlow().first() }.theme == ReaderThemeKey.SEPIA }
        // The screen reads the saved value back.
        onNode(isSelectable() and hasText("Сепия")).assertIsSelected()
    }
}
