/*
 * Cleanup for a DisposableEffect that restores system UI on dispose by making the window fit
 * system windows again and showing the status and navigation bars.
 */
package ru.renvano.chat.feature.fanficreader

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ReaderSystemUiRestore(
    private val window: Window?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // A null window leaves nothing to restore, so dispose does nothing.
        window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, view).show(WindowInsetsCompat.Type.systemBars())
    }
}
