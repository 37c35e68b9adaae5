/*
 * Tracks typing users from socket events: a start event records the user's name and schedules
 * removal after 2.5 seconds, and a stop event removes the user at once.
 */
package ru.renvano.chat.feature.chatroom

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.renvano.chat.core.network.SocketTypingEvent

internal class TypingEventCollector(
    private val viewModel: ChatRoomViewModel
) : FlowCollector<SocketTypingEvent> {
    override suspend fun emit(event: SocketTypingEvent) {
        if (event.state) {
            viewModel.typingNames[event.userId] = event.username
            // Cancelling the old expiry job first means each repeated start event restarts the
            // timeout instead of letting an earlier timer remove the user.
            viewModel.typingExpiryJobs.remove(event.userId)?.cancel()
            // Typing indicator expires unless refreshed by another event
            viewModel.typingExpiryJobs[event.userId] = viewModel.viewModelScope.launch {
                kotlinx.coroutines.delay(2500)
                viewModel.removeTypingUser(event.userId)
            }
            // Publishing after the map update makes observers see the newly recorded name.
            viewModel.publishTypingUsers()
        } else {
            viewModel.removeTypingUser(event.userId)
        }
    }
}
