/*
 * Holds a media URL with an optional download name and MIME type.
 */
package ru.renvano.chat.feature.chatroom

data class PreviewMediaPayload(val url: String, val downloadName: String?, val mime: String?)
