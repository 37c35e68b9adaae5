/*
 * Wraps the chat list route. Invoking it with the animated scope and back stack entry shows
 * ChatListScreen with the given list state. A chat click pushes the chat room route built from
 * that chat's id and title. The scope and entry parameters match the NavHost content signature but
 * are not read.
 */
package ru.renvano.chat.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.renvano.chat.feature.chatlist.ChatListScreen
import ru.renvano.chat.feature.chatlist.ChatListUiState

internal class ChatListDestination (
    private val chatListState: ChatListUiState,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on nav alone, so list state updates keep the same click handler and ChatListScreen
        // gets a stable callback.
        ChatListScreen(state = chatListState, onChatClick = remember(nav) {
            { chatId: Long, chatTitle: String ->
                nav.navigate(AppRoutes.chatRoom(chatId, chatTitle))
            }
        })
    }
}
