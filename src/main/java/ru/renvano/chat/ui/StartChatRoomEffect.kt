/*
 * Suspending effect block that takes a coroutine scope, ignores it, and calls the view model's
 * start.
 */
package ru.renvano.chat.ui

import kotlinx.coroutines.CoroutineScope
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

internal class StartChatRoomEffect (
    private val vm: ChatRoomViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        vm.start()
    }
}
