/*
 * Chooses between sign-in and the signed-in app from auth state, and wraps either with the global
 * audio bar and the update check. AuthViewModel is built once from the application's API client
 * and session prefs and bootstrapped on entry. MainShell creates per-user ViewModels keyed on the
 * user id. It derives the highlighted section from the current route and picks a drawer or
 * persistent-sidebar layout from the available width. Navigation, drawer state and a shared
 * coroutine scope are created there and passed down into the drawer wrapper and the main content.
 */
package ru.renvano.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.cancel
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.core.model.SessionUser
import ru.renvano.chat.core.update.UpdateCoordinator
import ru.renvano.chat.feature.auth.AuthRepository
import ru.renvano.chat.feature.auth.AuthScreen
import ru.renvano.chat.feature.auth.AuthViewModel
import ru.renvano.chat.feature.chatlist.ChatListRepository
import ru.renvano.chat.feature.chatlist.ChatListViewModel
import ru.renvano.chat.feature.chatroom.AttachmentDownloadHelper
import ru.renvano.chat.feature.fanficslist.FanficsListRepository
import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

/**
 * The signed-in routes (Profile) reach the session through this.
 */
internal val LocalAuthViewModel = staticCompositionLocalOf<AuthViewModel> {
    // Reading this outside AppRoot's provider fails immediately instead of yielding a default.
    error("AuthViewModel is provided by AppRoot")
}

/**
 * Root of MainActivity: the sign-in screen until a session exists, then the main shell; the
 * global audio bar below either, and the update check.
 */
@Composable
fun AppRoot() {
    // Requires the application object to be RenvaNoApp, whose shared clients and stores feed every
    // ViewModel below.
    val app = LocalContext.current.applicationContext as RenvaNoApp
    // This one lives in the ViewModelStore of the nearest owner, so it outlives recomposition and
    // configuration changes, unlike the shell's ViewModels.
    val authVm = viewModel { AuthViewModel(AuthRepository(app.apiClient, app.sessionPrefs)) }
    // Runs when AppRoot enters composition and again only if the ViewModel instance changes.
    LaunchedEffect(authVm) { authVm.bootstrap() }
    val authState by authVm.state.collectAsStateWithLifecycle()
    val user = authState.user

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The shell needs both the authenticated flag and a user. If either is missing,
                // the sign-in screen shows.
                if (authState.authenticated && user != null) {
                    // Only the signed-in subtree gets the provider, so the sign-in screen cannot
                    // read LocalAuthViewModel.
                    CompositionLocalProvider(LocalAuthViewModel provides authVm) {
                        MainShell(app, user)
                    }
                } else {
                    AuthScreen(
                        state = authState,
                        onLogin = authVm::login,
                        onSubmit2fa = authVm::submit2fa,
                        onSendVerifyCode = authVm::sendVerifyCode,
                        onVerifyEmail = authVm::verifyEmail,
                    )
                }
            }
            // The bar sits outside the weighted box, so it stays below whichever screen is shown,
            // before and after sign-in.
            GlobalAudioPlayerBar(controller = app.audioController)
        }
    }
    // The update check is composed regardless of auth state.
    UpdateCoordinator()
}

@Composable
private fun MainShell(app: RenvaNoApp, user: SessionUser) {
    val nav = rememberNavController()
    // Keyed on user id, so a different account gets fresh list state instead of the previous
    // user's.
    val chatListVm = remember(user.id) {
        ChatListViewModel(ChatListRepository(app.apiClient, app.database.chatDao(), app.socketManager))
    }
    // No ViewModelStore holds it, so its scope ends here when the user signs out.
    DisposableEffect(chatListVm) { onDispose { chatListVm.viewModelScope.cancel() } }
    val fanficsVm = remember(user.id) {
        FanficsListViewModel(FanficsListRepository(app.apiClient))
    }
    // The block must return a DisposableEffectResult, which FanficsVmDisposable supplies for each
    // new fanficsVm.
    DisposableEffect(fanficsVm) { FanficsVmDisposable(fanficsVm) }
    val chatListState = chatListVm.state.collectAsStateWithLifecycle()
    val fanficsState = fanficsVm.state.collectAsStateWithLifecycle()

    val backStackEntry by nav.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    // A chat room counts as Chats, and fanfic detail and reader count as Fanfics. Other routes
    // match a section's own route. A null or unknown route, such as before the graph has a
    // destination, falls back to Chats.
    val activeSection = when (route) {
        AppRoutes.ChatRoomPattern -> MainSection.Chats
        AppRoutes.FanficPattern, AppRoutes.FanficReaderPattern -> MainSection.Fanfics
        else -> MainSection.entries.firstOrNull { it.route == route } ?: MainSection.Chats
    }
    val isChatRoomRoute = route == AppRoutes.ChatRoomPattern
    val isFanficReaderRoute = route == AppRoutes.FanficReaderPattern
    // Rebuilt only when the user object changes. A patron flag of any non-zero value counts as
    // patron.
    val sidebarUser = remember(user) {
        SidebarUserUi(
            title = user.username,
            subtitle = user.role,
            avatarUrl = AttachmentDownloadHelper.absoluteUrl(user.avatar),
            isPatron = user.isPatron != 0,
        )
    }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Starts at 0.3 and is remembered here so it survives recomposition while MainContent reads
    // and changes it.
    val compactHandleOffsetFraction = remember { mutableFloatStateOf(0.3f) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // A width of 840dp or more gives the persistent sidebar, and anything narrower gives the
        // drawer. For example, 600dp is compact and 900dp is expanded. The two flags passed below
        // are always opposites.
        val layoutMode = if (maxWidth >= 840.dp) NavLayoutMode.EXPANDED else NavLayoutMode.COMPACT
        val containerHeight = maxHeight
        // The wrapper is built with the content lambda and invoked immediately, in this same
        // composition.
        DrawerWrappedContent(
            showCompactDrawer = layoutMode == NavLayoutMode.COMPACT,
            isChatRoomRoute = isChatRoomRoute,
            isFanficReaderRoute = isFanficReaderRoute,
            drawerState = drawerState,
            mainContent = {
                MainContent(
                    showPersistentSidebar = layoutMode == NavLayoutMode.EXPANDED,
                    activeSection = activeSection,
                    currentUserTitle = sidebarUser.title,
                    currentUserSubtitle = sidebarUser.subtitle,
                    currentUserAvatarUrl = sidebarUser.avatarUrl,
                    currentUserIsPatron = sidebarUser.isPatron,
                    nav = nav,
                    app = app,
                    currentUserId = user.id,
                    fanficsVm = fanficsVm,
                    chatListState = chatListState,
                    fanficsState = fanficsState,
                    isChatRoomRoute = isChatRoomRoute,
                    isFanficReaderRoute = isFanficReaderRoute,
                    drawerState = drawerState,
                    compactContainerHeight = containerHeight,
                    compactHandleOffsetFraction = compactHandleOffsetFraction,
                    scope = scope,
                ).Content()
            },
            activeSection = activeSection,
            currentUserTitle = sidebarUser.title,
            currentUserSubtitle = sidebarUser.subtitle,
            currentUserAvatarUrl = sidebarUser.avatarUrl,
            currentUserIsPatron = sidebarUser.isPatron,
            scope = scope,
            nav = nav,
        )()
    }
}
