/*
 * Fills the compact navigation drawer: CompactSidebarDrawer for the current section and user, with
 * its clicks wired to the drawer state and nav controller. A section click closes the drawer and
 * switches to that section as a top-level destination. The close button only closes the drawer.
 * Closing runs in the given coroutine scope because DrawerState.close suspends until the animation
 * ends.
 */
package ru.renvano.chat.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CompactDrawerContent (
    private val activeSection: MainSection,
    private val currentUserTitle: String,
    private val currentUserSubtitle: String,
    private val currentUserAvatarUrl: String?,
    private val currentUserIsPatron: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        // Handlers are remembered on scope, drawer state and controller, so recomposition keeps
        // the same lambda instances until one of those changes.
        CompactSidebarDrawer(activeSection = activeSection, currentUserTitle = currentUserTitle, currentUserSubtitle = currentUserSubtitle, currentUserAvatarUrl = currentUserAvatarUrl, currentUserIsPatron = currentUserIsPatron, onSectionClick = remember(scope, drawerState, nav) {
            { section: MainSection ->
                scope.launch { drawerState.close() }
                // Close is launched, not awaited, so navigation starts while the drawer is still
                // animating shut.
                nav.navigateToTopLevel(section.route)
            }
        }, onCloseClick = remember(scope, drawerState) {
            {
                scope.launch { drawerState.close() }
            }
        })
    }
}
