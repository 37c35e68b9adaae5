/*
 * Supplies the shared setup and waiting helpers for the Robolectric UI tests. It provides the
 * application handle, a rule that hosts the media3 service, a package version that keeps the
 * update dialog shut, and a sign-in that runs before the activity. Waiting comes in two kinds. The
 * Compose waits poll the semantics tree for text or a content description for up to 15 seconds.
 * idleUntil and settleUntil instead loop on the main looper: the first advances the Robolectric
 * clock 1 ms per step, and the second only drains tasks that are already due.
 */
package ru.renvano.chat.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.core.common.AppResult
import ru.renvano.chat.core.media.ChatAudioService
import ru.renvano.chat.feature.auth.AuthRepository

// Shared by the shell, update and audio tests, which run against the stub server
// (-Drenvano.server=http://127.0.0.1:<port>/).

internal val shellApp: RenvaNoApp get() = ApplicationProvider.getApplicationContext()

/**
 * The host's part for media3 in Robolectric: the service is created in-process and bound by its
 * component before the app builds its MediaController (the root composable does so at start);
 * destroyed after the test, which releases its session for the next test.
 */
class BoundAudioService : ExternalResource() {
    // lateinit because the controller exists only between before and after.
    private lateinit var service: ServiceController<ChatAudioService>

    override fun before() {
        // create() takes the service through onCreate inside the test process.
        service = Robolectric.buildService(ChatAudioService::class.java).create()
        // Registers the binder the service returns for the session interface, so a bindService
        // call that names this component receives it without a real service start.
        shadowOf(shellApp).setComponentNameAndServiceForBindService(
            ComponentName(shellApp, ChatAudioService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        service.destroy()
    }

    /** The session's player, for what the app's state does not show. */
    val player: Player get() = service.get().sessions.single().player
}

/** Installed versionCode equal to the stub's offer, so no update dialog opens. */
internal fun markUpToDate() {
    // The shadow's package record is edited in place, so the app reads this version code when it
    // compares against the stub's offer.
    shadowOf(shellApp.packageManager).getInternalMutablePackageInfo(shellApp.packageName).longVersionCode = 2
}

/** Signs in through the app's repository before MainActivity starts; its bootstrap finds the session. */
internal fun signInBeforeStart(username: String, password: String) = runBlocking {
    val repository = AuthRepository(shellApp.apiClient, shellApp.sessionPrefs)
    // bootstrap runs before login so the repository starts from its normal startup state, as the
    // app's own start would.
    repository.bootstrap()
    val result = repository.login(username, password)
    // The assertion message prints the whole result, so a failed login shows the error the
    // repository returned.
    assertTrue("$result", result is AppResult.Success && result.value.authenticated)
}

/**
 * Both waits poll the semantics tree; querying all nodes returns an empty list when nothing
 * matches instead of failing, which suits polling.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String) =
    waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForDescription(description: String) =
    waitUntil(timeoutMillis = 15_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/**
 * Lets time pass on the Robolectric clock, which the players run on, 1 ms a step, until the
 * condition holds: small steps catch a short tone while it plays; without steps it stands still.
 */
internal fun idleUntil(shown: () -> Any? = { null }, condition: () -> Boolean) {
    // The deadline uses the wall clock, since the Robolectric clock moves only when idleFor is
    // called.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        // shown is evaluated only on timeout, so the message carries the state at that moment; by
        // default it prints null.
        check(System.currentTimeMillis() < end) { "timed out at ${shown()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        // Sleeping 5 ms of real time between steps gives threads outside the main looper time to
        // run.
        Thread.sleep(5)
    }
}

/** Runs what is due on the main looper, without letting time pass, until the condition holds. */
internal fun settleUntil(condition: () -> Boolean) {
    // The limit is shorter because nothing here waits for simulated time to pass.
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle() runs only tasks already due and, unlike idleFor, never advances the clock.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
