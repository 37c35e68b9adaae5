/*
 * Exercises the app's update flow against a stub that offers versionCode 2 while the test manifest
 * says 1. The UI test taps the update button and waits for the dialog to close. It then checks the
 * installer intent and that the SHA-256 of the downloaded APK equals the offered checksum. The
 * other tests call AppUpdateManager directly to cover a checksum mismatch, no offer when the app
 * is marked current, and the path where install permission is missing. All of them use the same
 * cache file, named after the offered version.
 */
package ru.renvano.chat.core.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.renvano.chat.MainActivity
import ru.renvano.chat.ui.BoundAudioService
import ru.renvano.chat.ui.markUpToDate
import ru.renvano.chat.ui.shellApp
import ru.renvano.chat.ui.waitForText

/** The update offered by the stub (versionCode 2) against the installed manifest's 1. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    @get:Rule
    val audioService = BoundAudioService()

    /**
     * The download target for version 2 in the app's cache; a getter, so each read builds the path
     * from the current app instance.
     */
    private val apk get() = File(shellApp.cacheDir, "updates/update-2.apk")


    @Test
    fun newerVersionIsDownloadedVerifiedAndInstalled() = runAndroidComposeUiTest<MainActivity> {
        // Robolectric grants install-from-unknown-sources here, so the update can go straight to
        // the installer.
        shadowOf(shellApp.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Версия: 1.1 (2)")
        onNodeWithText("Обновить").performClick()
        // The dialog closes once the installer has started (the update is not required).
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Версия: 1.1 (2)").fetchSemanticsNodes().isEmpty() }

        // The installer is started as an activity on the application, and the APK reaches it
        // through the app's FileProvider authority rather than as a raw file path.
        val install = shadowOf(shellApp).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.renvano.chat.fileprovider", install.data?.authority)
        // The offer is fetched again to get its checksum; the hex SHA-256 of the file on disk must
        // equal it.
        val offered = runBlocking { AppUpdateManager.checkForUpdate(shellApp) }!!
        assertEquals(offered.sha256, apk.readBytes().toByteString().sha256().hex())
    }

    @Test
    fun badChecksumIsReported() {
        val offered = runBlocking { AppUpdateManager.checkForUpdate(shellApp) }!!
        val error = assertThrows(IOException::class.java) {
            // A well-formed 64-hex-digit checksum that differs from the file's digest, so the
            // download fails verification.
            runBlocking { AppUpdateManager.downloadUpdate(shellApp, offered.copy(sha256 = "0".repeat(64))) }
        }
        assertEquals("Контрольная сумма обновления не совпадает", error.message)
        // A download that fails the check is not left behind in the cache.
        assertFalse(apk.exists())
    }

    @Test
    fun noOfferWhenInstalledIsNotOlder() {
        // Once the app is marked current, checkForUpdate returns null rather than an offer.
        markUpToDate()
        assertNull(runBlocking { AppUpdateManager.checkForUpdate(shellApp) })
    }

    @Test
    fun installWithoutPermissionAsksForIt() {
        // The file only needs to exist. With installs not allowed, installUpdate reports
        // NeedInstallPermission.
        apk.parentFile!!.mkdirs()
        apk.writeText("apk")
        shadowOf(shellApp.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(AppUpdateManager.InstallResult.NeedInstallPermission, AppUpdateManager.installUpdate(shellApp, apk))
        // The settings screen is opened for this package only, named in a package: URI.
        val settings = AppUpdateManager.buildInstallPermissionIntent(shellApp)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.renvano.chat", settings.dataString)
    }
}
