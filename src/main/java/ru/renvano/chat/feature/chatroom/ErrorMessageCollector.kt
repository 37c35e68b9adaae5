/*
 * Turns raw error strings into user-facing errors in the shared state, but skips socket transport
 * errors while the connection already reports CONNECTED.
 */
package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.renvano.chat.core.network.SocketConnectionState

internal class ErrorMessageCollector(
    private val viewModel: ChatRoomViewModel
) : FlowCollector<String> {
    override suspend fun emit(raw: String) {
        // Case-insensitive substring checks, so "XHR poll error: timeout" counts as a transport
        // error.
        val isSocketTransportError = raw.contains("xhr poll error", ignoreCase = true) ||
            raw.contains("websocket error", ignoreCase = true) ||
            raw.contains("engineio", ignoreCase = true) ||
            raw.contains("connect_error", ignoreCase = true)
        if (isSocketTransportError && viewModel._state.value.connectionState == SocketConnectionState.CONNECTED) {
            return
        }
        // Any other error, or a transport error while not connected, replaces the current error
        // through the view model's toUserMessage.
        viewModel._state.update { state ->
            state.copy(error = with(viewModel) { raw.toUserMessage() })
        }
    }
}
