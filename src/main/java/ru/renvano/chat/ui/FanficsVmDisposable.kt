/*
 * Compose DisposableEffect result; when Compose disposes the effect, it disposes the held fanfics
 * view model too.
 */
package ru.renvano.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

class FanficsVmDisposable (
    private val fanficsVm: FanficsListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        fanficsVm.dispose()
    }
}
