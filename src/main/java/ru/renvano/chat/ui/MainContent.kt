/*
 * Lays out the main screen inside AppBackdrop, choosing one of two layouts from
 * showPersistentSidebar. When it is set, an AppSidebar sits beside MainNavHost in a padded Row and
 * drives top-level navigation. Otherwise MainNavHost fills a Box and a CompactSidebarToggle floats
 * over it to open the modal drawer. All inputs arrive through the constructor, and Content reads
 * the two State values and the handle fraction during composition, so changes to them recompose
 * it.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.feature.chatlist.ChatListUiState
import ru.renvano.chat.feature.fanficslist.FanficsListUiState
import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

/**
 * Content changes only two pieces of state: the float inside compactHandleOffsetFraction, and the
 * drawer, through open().
 */
internal class MainContent(
    private val showPersistentSidebar: Boolean,
    private val activeSection: MainSection,
    private val currentUserTitle: String,
    private val currentUserSubtitle: String,
    private val currentUserAvatarUrl: String?,
    private val currentUserIsPatron: Boolean,
    private val nav: NavHostController,
    private val app: RenvaNoApp,
    private val currentUserId: Long,
    private val fanficsVm: FanficsListViewModel?,
    private val chatListState: State<ChatListUiState>,
    private val fanficsState: State<FanficsListUiState>,
    private val isChatRoomRoute: Boolean,
    private val isFanficReaderRoute: Boolean,
    private val drawerState: DrawerState,
    private val compactContainerHeight: Dp,
    private val compactHandleOffsetFraction: MutableFloatState,
    private val scope: CoroutineScope,
) {

    /**
     * Must run inside a composition; reading the State values here subscribes this call to them.
     */
    @Composable
    fun Content() {
        AppBackdrop {
            // With the sidebar always visible there is no drawer, so this branch shows no handle.
            if (showPersistentSidebar) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every sidebar tap goes through navigateToTopLevel with the tapped section's
                    // route.
                    AppSidebar(
                        activeSection = activeSection,
                        currentUserTitle = currentUserTitle,
                        currentUserSubtitle = currentUserSubtitle,
                        currentUserAvatarUrl = currentUserAvatarUrl,
                        currentUserIsPatron = currentUserIsPatron,
                        onNavigate = { section -> navigateToTopLevel(nav, section.route) },
                    )
                    // The 12 dp gap matches the Row's horizontal padding.
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the nav host all the width left after the sidebar and
                    // spacer.
                    MainNavHost(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        nav = nav,
                        app = app,
                        currentUserId = currentUserId,
                        chatListState = chatListState.value,
                        fanficsVm = fanficsVm,
                        fanficsState = fanficsState.value,
                    )
                }
            } else {
                // TopStart places the handle at the top-left corner of the box.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Declared before the toggle so that the toggle is drawn on top of it.
                    MainNavHost(
                        modifier = Modifier.fillMaxSize(),
                        nav = nav,
                        app = app,
                        currentUserId = currentUserId,
                        chatListState = chatListState.value,
                        fanficsVm = fanficsVm,
                        fanficsState = fanficsState.value,
                    )
                    // The draggable handle is hidden on full-screen routes and while the drawer is open
                    if (!isChatRoomRoute && !isFanficReaderRoute && !drawerState.isOpen) {
                        // Reading floatValue here means a drag that writes a new fraction
                        // recomposes and moves the handle.
                        val handleOffsetFraction = compactHandleOffsetFraction.floatValue
                        // The callbacks are wrapped in remember keyed on the objects they capture,
                        // so the same instances are reused across recompositions. New keys rebuild
                        // them.
                        CompactSidebarToggle(
                            compactContainerHeight = compactContainerHeight,
                            contentOffset = handleOffsetFraction,
                            onContentOffsetChange = remember(compactHandleOffsetFraction) {
                                { value ->
                                    compactHandleOffsetFraction.floatValue = value
                                }
                            },
                            onClick = remember(scope, drawerState) {
                                {
                                    // open() suspends while the drawer opens, so it is launched in
                                    // scope instead of running in the click callback. Once the
                                    // drawer is open, isOpen is true and the check above removes
                                    // this toggle.
                                    scope.launch { drawerState.open() }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
