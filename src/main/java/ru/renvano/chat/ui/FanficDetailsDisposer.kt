/*
 * Adapts a FanficDetailsViewModel to Compose's DisposableEffectResult, so ending the effect calls
 * vm.dispose().
 */
package ru.renvano.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.renvano.chat.feature.fanficdetails.FanficDetailsViewModel

class FanficDetailsDisposer(
    private val vm: FanficDetailsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.dispose()
    }
}
