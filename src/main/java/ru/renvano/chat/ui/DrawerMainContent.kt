/*
 * Holds the main screen composable so that DrawerWrappedContent can pass it as the drawer's
 * content slot.
 */
package ru.renvano.chat.ui

import androidx.compose.runtime.Composable

/**
 * Calls the given composable unchanged; it adds no layout of its own.
 */
internal class DrawerMainContent (
    private val mainContent: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        mainContent()
    }
}
