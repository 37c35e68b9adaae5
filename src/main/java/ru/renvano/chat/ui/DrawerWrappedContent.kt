/*
 * Decides whether the main content sits inside a modal navigation drawer. With the compact drawer
 * on, the panel is CompactDrawerContent, built from the user and navigation fields, and the body
 * is the main content. Both share one drawerState, which the caller also holds and can open.
 * Without the compact drawer, the main content is drawn directly. The two route flags only switch
 * swipe gestures off, on the chat room and fanfic reader screens.
 */
package ru.renvano.chat.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class DrawerWrappedContent (
    private val showCompactDrawer: Boolean,
    private val isChatRoomRoute: Boolean,
    private val isFanficReaderRoute: Boolean,
    private val drawerState: DrawerState,
    private val mainContent: @Composable () -> Unit,
    private val activeSection: MainSection,
    private val currentUserTitle: String,
    private val currentUserSubtitle: String,
    private val currentUserAvatarUrl: String?,
    private val currentUserIsPatron: Boolean,
    private val scope: CoroutineScope,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        // When the compact drawer is off, content renders bare and drawerState drives nothing
        // here.
        if (showCompactDrawer) {
            // Swipe gestures are disabled on chat room and fanfic reader routes; the drawer can
            // still be opened through drawerState.
            ModalNavigationDrawer(drawerContent = {
                CompactDrawerContent(activeSection, currentUserTitle, currentUserSubtitle, currentUserAvatarUrl, currentUserIsPatron, scope, drawerState, nav)()
            }, drawerState = drawerState, gesturesEnabled = !isChatRoomRoute && !isFanficReaderRoute, content = {
                DrawerMainContent(mainContent = mainContent)()
            })
        } else mainContent()
    }
}
