/*
 * Declares the navigation graph. It holds the top-level section routes, the chat room, fanfic
 * details and fanfic reader routes with typed arguments, and profile and settings. Routes that
 * need their own view model build it from the RenvaNoApp services and key it on the id argument,
 * so a different id gets a fresh instance. The chat list and fanfics list get state and view model
 * from the caller instead. Profile reads the auth view model from a composition local.
 */
package ru.renvano.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.renvano.chat.RenvaNoApp
import ru.renvano.chat.feature.chatlist.ChatListUiState
import ru.renvano.chat.feature.chatroom.AttachmentDownloadHelper
import ru.renvano.chat.feature.fanficdetails.FanficDetailsRepository
import ru.renvano.chat.feature.fanficdetails.FanficDetailsScreen
import ru.renvano.chat.feature.fanficdetails.FanficDetailsViewModel
import ru.renvano.chat.feature.fanficreader.FanficReaderRoute
import ru.renvano.chat.feature.fanficslist.FanficsListUiState
import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

/**
 * The sections of MainSection and the routes of AppRoutes; the chat list is the start.
 */
@Composable
internal fun MainNavHost(
    modifier: Modifier,
    nav: NavHostController,
    app: RenvaNoApp,
    currentUserId: Long,
    chatListState: ChatListUiState,
    fanficsVm: FanficsListViewModel?,
    fanficsState: FanficsListUiState,
) {
    // Every route here must match the strings produced by MainSection and AppRoutes, or navigate
    // calls to them will not resolve.
    NavHost(navController = nav, startDestination = MainSection.Chats.route, modifier = modifier) {
        composable(MainSection.Chats.route) { entry ->
            ChatListDestination(chatListState, nav)(this, entry)
        }
        // chatId is a required Long. title defaults to an empty string when absent, which
        // ChatRoomDestination turns into its numbered title.
        composable(
            AppRoutes.ChatRoomPattern,
            arguments = listOf(
                navArgument("chatId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            ChatRoomDestination(currentUserId, nav, app)(this, entry)
        }
        // Without a fanfics view model this route composes nothing, and the section stays blank.
        composable(MainSection.Fanfics.route) { entry ->
            if (fanficsVm != null) FanficsListDestination(fanficsState, fanficsVm, nav)(this, entry)
        }
        composable(
            AppRoutes.FanficPattern,
            arguments = listOf(navArgument("fanficId") { type = NavType.LongType }),
        ) { entry ->
            val fanficId = entry.arguments?.getLong("fanficId") ?: 0L
            // A new fanficId builds a new view model with its own repository, while the same id
            // keeps the existing one across recomposition.
            val vm = remember(fanficId) { FanficDetailsViewModel(fanficId, FanficDetailsRepository(app.apiClient)) }
            // Both effects are keyed on vm. Loading runs once per instance, and
            // FanficDetailsDisposer runs when the instance is replaced or the entry leaves
            // composition.
            LaunchedEffect(vm) { loadFanficDetails(vm) }
            DisposableEffect(vm) { FanficDetailsDisposer(vm) }
            val state by vm.state.collectAsStateWithLifecycle()
            // Opening a related fanfic pushes another details entry on top of this one instead of
            // replacing it, so back returns one level at a time.
            FanficDetailsScreen(
                state = state,
                onBack = { nav.popBackStack() },
                onOpenFanfic = { nav.navigate(AppRoutes.fanfic(it)) },
                onOpenChapter = { fanfic, chapter -> nav.navigate(AppRoutes.fanficReader(fanfic, chapter)) },
            )
        }
        // Both ids are required Longs. A missing arguments bundle falls back to 0 for each.
        composable(
            AppRoutes.FanficReaderPattern,
            arguments = listOf(
                navArgument("fanficId") { type = NavType.LongType },
                navArgument("chapterId") { type = NavType.LongType },
            ),
        ) { entry ->
            FanficReaderRoute(
                fanficId = entry.arguments?.getLong("fanficId") ?: 0L,
                chapterId = entry.arguments?.getLong("chapterId") ?: 0L,
                apiClient = app.apiClient,
                onBack = { nav.popBackStack() },
            )
        }
        composable(MainSection.Profile.route) {
            val authVm = LocalAuthViewModel.current
            val authState by authVm.state.collectAsStateWithLifecycle()
            // The profile shows only while the auth state holds a user; with none the route is
            // empty. signingOut follows authState.loading, so the button is disabled during any
            // auth load.
            authState.user?.let { user ->
                ProfileScreen(
                    user = user,
                    avatarUrl = AttachmentDownloadHelper.absoluteUrl(user.avatar),
                    signingOut = authState.loading,
                    onSignOut = authVm::logout,
                )
            }
        }
        composable(MainSection.Settings.route) {
            SettingsScreen()
        }
    }
}
