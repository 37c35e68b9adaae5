/*
 * Copies each socket connection state into the view model's shared state, and drops a stale error
 * once the state becomes CONNECTED.
 */
package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.renvano.chat.core.network.SocketConnectionState

internal class ConnectionStateCollector(
    private val viewModel: ChatRoomViewModel
) : FlowCollector<SocketConnectionState> {
    override suspend fun emit(value: SocketConnectionState) {
        // update reruns the lambda if another collector changes the state at the same time, so no
        // concurrent write is lost.
        viewModel._state.update { state ->
            // Once connected, drop errors that were about the realtime connection itself
            val preserved = when (value) {
                // Matching is a case-insensitive substring test, so "XHR poll error" or "Could not
                // connect" is cleared on CONNECTED, while any other text and every non-CONNECTED
                // state keeps the error.
                SocketConnectionState.CONNECTED -> when {
                    state.error?.contains("realtime", ignoreCase = true) == true -> null
                    state.error?.contains("connect", ignoreCase = true) == true -> null
                    state.error?.contains("poll", ignoreCase = true) == true -> null
                    state.error?.contains("websocket", ignoreCase = true) == true -> null
                    else -> state.error
                }
                else -> state.error
            }
            state.copy(connectionState = value, error = preserved)
        }
    }
}
