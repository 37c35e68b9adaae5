package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.renvano.chat.core.network.SocketConnectionState

internal class ConnectionStateCollector(
    private val viewModel: ChatRoomViewModel
) : FlowCollector<SocketConnectionState> {
    override suspend fun emit(value: SocketConnectionState) {
        viewModel._state.update { st ->
            // Once connected, drop errors that were about the realtime connection itself
            val preserved = when (value) {
                // Matching is a case-insensitive substring test, so any error containing these
                // words is cleared on CONNECTED. Errors in any other state are kept.
                SocketConnectionState.CONNECTED -> when {
                    st.error?.contains("realtime", ignoreCase = true) == true -> null
                    st.error?.contains("connect", ignoreCase = true) == true -> null
                    st.error?.contains("poll", ignoreCase = true) == true -> null
                    st.error?.contains("websocket", ignoreCase = true) == true -> null
                    else -> st.error
                }
                else -> st.error
            }
            // update retries this lambda under contention, so it must stay free of side effects.
            st.copy(connectionState = value, error = preserved)
        }
    }
}
