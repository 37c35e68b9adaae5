/*
 * Checks once for an app update when first composed, shows a dialog with version and changelog,
 * and on confirm downloads and installs the APK. Four remembered values drive it: the update info
 * shows or hides the main dialog, a processing flag disables buttons and shows a spinner, an error
 * text appears inside the main dialog or in a separate error dialog when there is no update info,
 * and the downloaded file is kept so installing can be retried. When installing needs the install
 * permission, the permission screen is opened and its result callback retries the same file.
 * Required updates keep the dialog open and cannot be dismissed.
 */
package ru.renvano.chat.core.update

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun UpdateCoordinator() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null hides the main dialog; a non-null value shows it.
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var isProcessingUpdate by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Held across the permission round trip so the launcher callback can reinstall without
    // downloading again; it is never cleared here, so a later callback reuses the last file.
    var pendingApk by remember { mutableStateOf<File?>(null) }

    // Retries installing the downloaded APK after returning from the install-permission screen.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // If the callback fires before any download finished, nothing happens.
        val apk = pendingApk ?: return@rememberLauncherForActivityResult
        when (val result = AppUpdateManager.installUpdate(context, apk)) {
            AppUpdateManager.InstallResult.Started -> {
                errorText = null
                // When updateInfo is null or not required the dialog closes; a required update
                // stays visible.
                if (!(updateInfo?.required ?: false)) updateInfo = null
            }

            AppUpdateManager.InstallResult.NeedInstallPermission -> {
                errorText = "Разрешение на установку APK не выдано"
            }

            is AppUpdateManager.InstallResult.Error -> {
                errorText = result.message
            }
        }
    }

    // The Unit key runs the check once per entry into composition, not on each recomposition. A
    // thrown failure leaves updateInfo null, so the message goes to the standalone error dialog
    // below.
    LaunchedEffect(Unit) {
        runCatching { AppUpdateManager.checkForUpdate(context) }
            .onSuccess { updateInfo = it }
            .onFailure { errorText = it.message ?: "Не удалось проверить обновление" }
    }

    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = {
                if (!info.required && !isProcessingUpdate) {
                    // Back presses and outside taps are ignored for required updates and while a
                    // download is running.
                    updateInfo = null
                    errorText = null
                }
            },
            title = { Text(info.title.ifBlank { "Доступно обновление" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Версия: ${info.versionName} (${info.versionCode})")
                    if (info.changelog.isNotEmpty()) {
                        Text("Что нового:", style = MaterialTheme.typography.titleSmall)
                        info.changelog.forEach { line ->
                            Text("• $line")
                        }
                    }
                    // Blank messages are not shown.
                    errorText?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it, 
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    if (isProcessingUpdate) {
                        CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Set before downloading so both buttons are disabled and a second tap
                            // cannot start a parallel download.
                            isProcessingUpdate = true
                            errorText = null
                            try {
                                val apk = AppUpdateManager.downloadUpdate(context, info)
                                pendingApk = apk
                                when (val result = AppUpdateManager.installUpdate(context, apk)) {
                                    AppUpdateManager.InstallResult.Started -> {
                                        // A required update keeps its dialog after install starts.
                                        if (!info.required) updateInfo = null
                                    }

                                    AppUpdateManager.InstallResult.NeedInstallPermission -> {
                                        // The retry happens in the launcher's result callback,
                                        // while the finally block below clears the flag as soon as
                                        // the screen is requested, not when the user returns.
                                        installPermissionLauncher.launch(
                                            AppUpdateManager.buildInstallPermissionIntent(context)
                                        )
                                    }

                                    is AppUpdateManager.InstallResult.Error -> {
                                        errorText = result.message
                                    }
                                }
                            } catch (e: Throwable) {
                                // Any download or install failure shows its message under the
                                // changelog.
                                errorText = e.message ?: "Не удалось загрузить обновление"
                            } finally {
                                // Runs after success, failure and permission request alike, so the
                                // buttons become usable again in every case.
                                isProcessingUpdate = false
                            }
                        }
                    },
                    enabled = !isProcessingUpdate
                ) {
                    Text(text = if (isProcessingUpdate) "Загрузка..." else "Обновить")
                }
            },
            dismissButton = {
                if (!info.required) {
                    // Offered only for optional updates.
                    TextButton(
                        onClick = {
                            updateInfo = null
                            errorText = null
                        },
                        enabled = !isProcessingUpdate
                    ) {
                        Text("Позже")
                    }
                }
            }
        )
    }

    // Shown only when there is no update dialog, such as after a failed check; otherwise errors
    // appear inside the update dialog.
    if (updateInfo == null && errorText != null) {
        AlertDialog(
            onDismissRequest = { errorText = null },
            confirmButton = { TextButton(onClick = { errorText = null }) { Text("Понятно") } },
            title = { Text("Не удалось проверить обновление") },
            text = { Text(errorText ?: "Не удалось проверить обновление") })
    }
}
