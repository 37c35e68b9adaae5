/*
 * Removes a message from the view model's message list when a deletion event reports its id.
 */
package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.renvano.chat.core.network.DeletedMessageEvent

internal class DeletedMessageCollector(
    private val viewModel: ChatRoomViewModel
) : FlowCollector<DeletedMessageEvent> {
    override suspend fun emit(event: DeletedMessageEvent) {
        // Filtering by id makes an unknown id or a repeated event leave the list unchanged.
        viewModel._state.update { state ->
            state.copy(
                messages = state.messages.filter { it.id != event.messageId }
            )
        }
    }
}
