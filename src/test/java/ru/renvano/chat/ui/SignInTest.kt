/*
 * Drives the sign-in form in MainActivity against the stub's seed accounts, with one test per
 * outcome: direct success, a two-factor code step, an e-mail verification step and a rejected
 * password. A shared login helper fills the form and submits it. awaitShell treats the compact
 * shell's menu button appearing and the form's button vanishing as success. Each step waits for
 * its screen's text before typing, because the next screen appears only after a server reply.
 */
package ru.renvano.chat.ui

import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import ru.renvano.chat.MainActivity

/** Sign-in from MainActivity against the stub's seed users. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val audioService = BoundAudioService()

    @Before
    fun setUp() {
        // There is no signInBeforeStart here, so the app opens on the sign-in form.
        markUpToDate()
    }

    private fun AndroidComposeUiTest<MainActivity>.login(username: String, password: String) {
        waitForText("Войти")
        onNodeWithText("Имя пользователя").performTextInput(username)
        // With only a username entered, the submit button must still be disabled.
        onNodeWithText("Войти").assertIsNotEnabled()
        onNodeWithText("Пароль").performTextInput(password)
        onNodeWithText("Войти").performClick()
    }

    /** Signed in: the compact shell with its drawer handle replaces the form. */
    private fun AndroidComposeUiTest<MainActivity>.awaitShell() {
        waitForDescription("Открыть меню")
        // The second check makes sure the form has left, not merely that the shell's button
        // appeared somewhere.
        onNodeWithText("Войти").assertDoesNotExist()
    }

    @Test
    fun plainSignIn() = runAndroidComposeUiTest<MainActivity> {
        login("alice", "alice123")
        awaitShell()
        // The HTTP log leaves bodies out, so the password sent in one is not in it.
        assertFalse(ShadowLog.getLogsForTag("MF_OKHTTP").any { "alice123" in it.msg })
    }

    @Test
    fun twoFactorSignIn() = runAndroidComposeUiTest<MainActivity> {
        login("carol", "carol123")
        waitForText("Код 2FA")
        // The confirm button stays disabled until a code is typed.
        onNodeWithText("Подтвердить").assertIsNotEnabled()
        onNodeWithText("Код 2FA").performTextInput("123456")
        onNodeWithText("Подтвердить").performClick()
        awaitShell()
    }

    @Test
    fun emailVerificationSignIn() = runAndroidComposeUiTest<MainActivity> {
        login("dave", "dave123")
        waitForText("E-mail")
        onNodeWithText("Отправить код").assertIsNotEnabled()
        onNodeWithText("E-mail").performTextInput("dave@example.org")
        onNodeWithText("Отправить код").performClick()
        // The confirmation shows the address entered above in masked form.
        waitForText("Код отправлен на d***@example.org")
        onNodeWithText("Код из письма").performTextInput("654321")
        onNodeWithText("Подтвердить").performClick()
        awaitShell()
    }

    @Test
    fun wrongPasswordShowsError() = runAndroidComposeUiTest<MainActivity> {
        login("alice", "wrong")
        // A rejected password leaves the form in place with its submit button still present.
        waitForText("Неверный логин или пароль")
        onNodeWithText("Войти").assertExists()
    }
}
