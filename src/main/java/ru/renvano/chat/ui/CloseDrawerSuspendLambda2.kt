/*
 * Callable suspend object that closes the held DrawerState when invoked, returning once the drawer
 * has finished closing.
 */
package ru.renvano.chat.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerSuspendLambda2(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
