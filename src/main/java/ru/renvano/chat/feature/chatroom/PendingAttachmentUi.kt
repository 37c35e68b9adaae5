/*
 * Holds an attachment's uri and name, an optional mime type, and a kind defaulting to "file".
 */
package ru.renvano.chat.feature.chatroom

data class PendingAttachmentUi(
    val uri: String,
    val name: String,
    val mime: String? = null,
    val kind: String = "file"
)
