/*
 * For each incoming message, merges it into the view model, clears the chat's local unread count,
 * then marks the message read in the background.
 */
package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.renvano.chat.core.model.MessageDto

internal class IncomingMessageCollector(
    private val viewModel: ChatRoomViewModel,
    private val scope: CoroutineScope
) : FlowCollector<MessageDto> {
    override suspend fun emit(message: MessageDto) {
        viewModel.mergeIncoming(message)
        // The failure is caught so a local storage error does not stop message collection.
        runCatching { viewModel.repository.clearUnreadLocal(viewModel.chatId) }
        // Launched in the given scope so emit does not wait on markRead; its failures are
        // discarded too.
        scope.launch { runCatching { viewModel.repository.markRead(viewModel.chatId, message.id) } }
    }
}
