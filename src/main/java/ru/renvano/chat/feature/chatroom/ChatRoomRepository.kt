/*
 * Connects a chat room screen to the socket manager, the REST API and the local DAO. The socket
 * flows carry events for every chat, so this class narrows them by chatId, and it sends, edits and
 * deletes messages through the socket. Initial history, read marks and sticker packs go through
 * the REST api. Before a message is sent, its attachments are uploaded as multipart parts built
 * from content URIs, and the returned tokens travel with the socket message. Any upload or
 * validation failure throws IOException before sendText is reached, so no message goes out.
 */
package ru.renvano.chat.feature.chatroom

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import ru.renvano.chat.core.model.CreateStickerPackResponse
import ru.renvano.chat.core.model.MarkReadRequest
import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.core.model.StickerPacksResponse
import ru.renvano.chat.core.model.UploadStickerItemResponse
import ru.renvano.chat.core.network.ApiClient
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.core.network.DeletedMessageEvent
import ru.renvano.chat.core.network.SocketConnectionState
import ru.renvano.chat.core.network.SocketTypingEvent
import ru.renvano.chat.db.ChatDao

class ChatRoomRepository(
    private val apiClient: ApiClient,
    private val socketManager: ChatSocketManager,
    private val appContext: Context,
    private val chatDao: ChatDao
) {
    fun observeConnectionState(): StateFlow<SocketConnectionState> = socketManager.connectionState

    fun observeLiveMessages(chatId: Long): Flow<MessageDto> {
        return socketManager.messages.filter { it.chatId == chatId }
    }

    fun observeTyping(chatId: Long): Flow<SocketTypingEvent> {
        return socketManager.typing.filter { it.chatId == chatId }
    }

    fun observeDeletedMessages(chatId: Long): Flow<DeletedMessageEvent> {
        return socketManager.deletedMessages.filter { it.chatId == chatId }
    }

    fun observeSocketErrors(): Flow<String> = socketManager.errors

    suspend fun loadInitial(chatId: Long): List<MessageDto> {
        // Fetches only one page of up to 50 messages; no cursor or offset is passed.
        return apiClient.api.messages(chatId = chatId, limit = 50).items
    }

    suspend fun connectRoom(chatId: Long) {
        socketManager.joinChat(chatId)
    }

    suspend fun clearUnreadLocal(chatId: Long) {
        chatDao.clearUnreadCount(chatId)
    }

    fun leaveRoom(chatId: Long) {
        socketManager.leaveChat(chatId)
    }

    suspend fun sendMessage(
        chatId: Long,
        text: String?,
        replyToId: Long?,
        attachments: List<PendingAttachmentUi>
    ): MessageDto {
        // Trims the text and turns blank input into null, so "  hi " becomes "hi", while "   " and
        // null both become null.
        val finalText = text?.trim().orEmpty().ifBlank { null }
        // Uploads finish before the socket send, because sendText needs the tokens they return.
        val uploadTokens = uploadAttachments(chatId, attachments)
        // A new UUID nonce is made on every call, so calling this method again for the same
        // message produces a different nonce.
        return socketManager.sendText(
            chatId = chatId,
            text = finalText,
            replyToId = replyToId,
            attachmentTokens = uploadTokens,
            clientNonce = UUID.randomUUID().toString()
        )
    }

    suspend fun sendSticker(chatId: Long, stickerItemId: Long, replyToId: Long?): MessageDto {
        return socketManager.sendSticker(
            chatId = chatId,
            stickerItemId = stickerItemId,
            replyToId = replyToId,
            clientNonce = UUID.randomUUID().toString()
        )
    }

    suspend fun editMessage(messageId: Long, text: String): MessageDto =
        socketManager.editMessage(messageId, text)

    suspend fun deleteMessage(messageId: Long) {
        socketManager.deleteMessage(messageId)
    }

    fun sendTyping(chatId: Long, state: Boolean) {
        socketManager.sendTyping(chatId, state)
    }

    suspend fun markRead(chatId: Long, messageId: Long?) {
        apiClient.api.markRead(chatId, MarkReadRequest(messageId))
    }

    suspend fun loadMyStickerPacks(): StickerPacksResponse = apiClient.api.myStickerPacks()

    suspend fun createStickerPack(title: String): CreateStickerPackResponse = apiClient.api.createStickerPack(title)

    suspend fun uploadStickerItems(packId: Long, uriStrings: List<String>): List<UploadStickerItemResponse> {
        // Uploads run one after another, one request per URI, and results keep the input order. If
        // one upload throws, the uploads before it have already completed.
        return uriStrings.map { uriString ->
            val file = buildMultipartFromUri(uriString)
            apiClient.api.uploadStickerItem(packId, file)
        }
    }

    private suspend fun uploadAttachments(chatId: Long, attachments: List<PendingAttachmentUi>): List<String> {
        // An empty list returns no tokens without a request, and 11 or more attachments are
        // rejected before any file is read.
        if (attachments.isEmpty()) return emptyList()
        if (attachments.size > MAX_CHAT_ATTACHMENTS) {
            throw IOException("too_many_attachments")
        }

        // Every part is validated while it is built, so one bad file fails the whole batch before
        // the upload request is made.
        val parts = attachments.map { attachment ->
            buildMultipartFromUri(attachment.uri, fieldName = "files")
        }
        val response = apiClient.api.uploadChatFiles(chatId, parts)
        val items = response.items

        // The server may answer with a single token instead of per-file items
        if (items.isEmpty()) {
            val singleToken = response.uploadToken
            if (singleToken.isNullOrBlank()) {
                throw IOException(response.error ?: "upload_failed")
            }
            return listOf(singleToken)
        }
        // Tokens are matched to attachments by position, so a reply with a different item count is
        // rejected.
        if (items.size != attachments.size) {
            throw IOException("upload_items_mismatch")
        }
        // The error text falls back from the item's error to the response's error, then to
        // "upload_failed".
        return items.map { item ->
            item.uploadToken ?: throw IOException(item.error ?: response.error ?: "upload_failed")
        }
    }

    private fun buildMultipartFromUri(uriString: String, fieldName: String = "file"): MultipartBody.Part {
        val uri = Uri.parse(uriString)
        val resolver = appContext.contentResolver
        // If the provider reports no display name, a timestamped name is used instead.
        val name = queryDisplayName(uri) ?: "file_${System.currentTimeMillis()}"
        // The resolver's type is preferred. The name-based guess returns application/octet-stream
        // for unknown extensions, which the check below then rejects.
        val contentType = resolver.getType(uri) ?: guessMimeByName(name)
        val size = querySize(uri)
        if (!contentType.startsWith("image/") && !contentType.startsWith("audio/")) {
            throw IOException("bad_mime")
        }
        // When the size is unknown (null), the size check is skipped. The limit is 26_214_400
        // bytes, which is 25 × 1024 × 1024.
        if (size != null && size > MAX_CHAT_ATTACHMENT_BYTES) {
            throw IOException("file_too_large")
        }
        val body = object : RequestBody() {
            override fun contentType() = contentType.toMediaTypeOrNull()
            // -1 tells OkHttp the length is unknown.
            override fun contentLength(): Long = size ?: -1L
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened only when the body is written, and a fresh stream is opened
                // on each write.
                resolver.openInputStream(uri)?.use { stream ->
                    sink.writeAll(stream.source())
                } ?: throw IOException("cannot_open_input_stream")
            }
        }
        return MultipartBody.Part.createFormData(fieldName, name, body)
    }

    private fun queryDisplayName(uri: Uri): String? {
        appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Reads the name from the first row only.
                return cursor.getStringOrNull(OpenableColumns.DISPLAY_NAME)
            }
        }
        return null
    }

    private fun querySize(uri: Uri): Long? {
        appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
                // A missing or null SIZE column yields null, which makes the caller skip the size
                // limit.
                if (idx >= 0 && !cursor.isNull(idx)) {
                    return cursor.getLong(idx)
                }
            }
        }
        return null
    }

    private fun Cursor.getStringOrNull(columnName: String): String? {
        val idx = getColumnIndex(columnName)
        if (idx < 0 || isNull(idx)) return null
        return getString(idx)
    }

    /**
     * Matches extensions case-insensitively, so "PHOTO.JPG" maps to image/jpeg. Only image and
     * audio types here pass the MIME check.
     */
    private fun guessMimeByName(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".mp3") -> "audio/mpeg"
            lower.endsWith(".ogg") -> "audio/ogg"
            lower.endsWith(".wav") -> "audio/wav"
            lower.endsWith(".m4a") -> "audio/mp4"
            else -> "application/octet-stream"
        }
    }

    private companion object {
        const val MAX_CHAT_ATTACHMENTS = 10
        const val MAX_CHAT_ATTACHMENT_BYTES = 26_214_400L
    }
}
