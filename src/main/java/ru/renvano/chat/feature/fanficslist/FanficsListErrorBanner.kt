/*
 * Wraps ErrorBanner so an error message string can be shown as one lazy-list item.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FanficsListErrorBanner(
    private val err: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        ErrorBanner(err)
    }
}
