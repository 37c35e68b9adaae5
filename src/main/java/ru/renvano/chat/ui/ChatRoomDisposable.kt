package ru.renvano.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.renvano.chat.feature.chatroom.ChatRoomViewModel

// Stops the chat room view model when the effect leaves the composition.
class ChatRoomDisposable(val vm: ChatRoomViewModel) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, before restarting it.
     */
    override fun dispose() {
        vm.stop()
    }
}
