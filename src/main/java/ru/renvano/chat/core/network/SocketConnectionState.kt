/*
 * Four connection phases of a socket, with a separate error state.
 */
package ru.renvano.chat.core.network

enum class SocketConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
