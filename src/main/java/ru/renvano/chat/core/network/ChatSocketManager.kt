/*
 * Keeps one Socket.IO connection to a chat server, turns its server events into Kotlin flows and
 * offers suspend calls that wait for the server's acknowledgement. buildSocket creates the socket
 * once and attaches listeners that update connectionState and parse incoming payloads into
 * messages, typing, deletions, errors and chat-list summaries. joinChat, sendText, sendSticker,
 * editMessage and deleteMessage each call ensureConnected first, then emit with an ack callback
 * under a 20-second timeout. An ack without ok=true becomes an IOException carrying the server's
 * error string. The chat list and joined chats are remembered so that every connect event re-emits
 * their joins.
 */
package ru.renvano.chat.core.network

import android.util.Log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ru.renvano.chat.core.model.MessageDto

/**
 * baseUrl is the server address handed to IO.socket, and baseOkHttp is the template for the HTTP
 * client used by both transports.
 */
class ChatSocketManager(
    private val baseUrl: String,
    baseOkHttp: OkHttpClient
) {
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val messageAdapter: JsonAdapter<MessageDto> = moshi.adapter(MessageDto::class.java)
    /**
     * newBuilder keeps the base client's settings and shares its pools; only the read timeout
     * changes, to one minute.
     */
    private val socketHttpClient = baseOkHttp.newBuilder()
        .readTimeout(1, TimeUnit.MINUTES)
        .build()

    /**
     * Starts as DISCONNECTED and is then written by the core listeners and by ensureConnected.
     */
    private val _connectionState = MutableStateFlow(SocketConnectionState.DISCONNECTED)
    val connectionState: StateFlow<SocketConnectionState> = _connectionState.asStateFlow()

    /**
     * With replay 0, collectors see only events emitted after they subscribe. Because of the extra
     * buffer and DROP_OLDEST, tryEmit never fails, so a slow collector loses the oldest of 64
     * buffered messages instead of blocking the socket thread. The other event flows below follow
     * the same scheme with smaller buffers.
     */
    private val _messages = MutableSharedFlow<MessageDto>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val messages: SharedFlow<MessageDto> = _messages.asSharedFlow()

    private val _typing = MutableSharedFlow<SocketTypingEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val typing: SharedFlow<SocketTypingEvent> = _typing.asSharedFlow()

    private val _deletedMessages = MutableSharedFlow<DeletedMessageEvent>(
        replay = 0,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val deletedMessages: SharedFlow<DeletedMessageEvent> = _deletedMessages.asSharedFlow()

    private val _errors = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    private val _chatListLastEvents = MutableSharedFlow<ChatListLastEvent>(
        replay = 0,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val chatListLastEvents: SharedFlow<ChatListLastEvent> = _chatListLastEvents.asSharedFlow()

    /**
     * Set by joinChatList; while true, rejoinAll re-emits chatlist:join on every connect.
     */
    @Volatile
    private var joinedChatList: Boolean = false

    /**
     * An insertion-ordered set, so duplicate joins collapse and rejoins go out in join order.
     * Every access synchronizes on the set itself, because the socket's listener thread reads it
     * while coroutines change it.
     */
    private val joinedChats = linkedSetOf<Long>()

    /**
     * Volatile so that leaveChat and sendTyping, which read it without a lock, see the instance
     * published by buildSocket.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * Synchronized, so concurrent callers get one shared socket rather than several; after the
     * first call it returns the stored instance.
     */
    @Synchronized
    private fun buildSocket(): Socket {
        val existing = socket
        if (existing != null) return existing

        val options = IO.Options().apply {
            forceNew = true
            reconnection = true
            // The connect timeout in milliseconds, the same 20 seconds that ensureConnected waits.
            timeout = 20_000

            path = "/socket.io/"

            // The connection starts on HTTP long polling and, because upgrade is true, may then
            // move to websocket.
            transports = arrayOf("polling", "websocket")
            upgrade = true
            // Both transports use socketHttpClient, so its one-minute read timeout applies to
            // polling requests and websocket frames alike.
            callFactory = socketHttpClient
            webSocketFactory = socketHttpClient
        }

        val newSocket = IO.socket(baseUrl, options)
        // Listeners are attached before the socket is stored and before any connect() call, so no
        // early event is missed.
        attachCoreListeners(newSocket)
        socket = newSocket
        return newSocket
    }

    private fun attachCoreListeners(s: Socket) {
        s.on(Socket.EVENT_CONNECT) {
            Log.d("MF_SOCKET", "connected")
            _connectionState.value = SocketConnectionState.CONNECTED
            // Runs on every connect, including automatic reconnections (reconnection = true), so
            // the chats this client joined are requested again.
            rejoinAll(s)
        }

        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            Log.w("MF_SOCKET", "connect error: ${args.joinToString(" | ") { it?.toString().orEmpty() }}")
            // A connect error never overwrites CONNECTED; from CONNECTING or DISCONNECTED it moves
            // the state to ERROR.
            if (_connectionState.value != SocketConnectionState.CONNECTED) {
                _connectionState.value = SocketConnectionState.ERROR
            }
        }

        s.on(Socket.EVENT_DISCONNECT) { args ->
            Log.d("MF_SOCKET", "disconnected: ${args.joinToString(" | ") { it?.toString().orEmpty() }}")
            _connectionState.value = SocketConnectionState.DISCONNECTED
        }

        // New and edited messages share one listener and one flow, so collectors must tell them
        // apart by content. A payload that is neither JSONObject nor String, or that Moshi cannot
        // parse, is dropped silently.
        val onMessage = Emitter.Listener { args ->
            val dto = parseMessage(args.firstOrNull()) ?: return@Listener
            _messages.tryEmit(dto)
        }
        s.on("message:new", onMessage)
        s.on("message:edited", onMessage)

        s.on("message:deleted") { args ->
            val data = asJsonObject(args.firstOrNull()) ?: return@on
            // Missing ids default to 0 and fail the positive check below; for example {"chatId":5}
            // without messageId emits nothing.
            val chatId = data.optLong("chatId", 0L)
            val messageId = data.optLong("messageId", 0L)
            if (chatId > 0L && messageId > 0L) {
                _deletedMessages.tryEmit(
                    DeletedMessageEvent(chatId = chatId, messageId = messageId)
                )
            }
        }

        s.on("typing") { args ->
            val data = asJsonObject(args.firstOrNull()) ?: return@on
            val event = SocketTypingEvent(
                chatId = data.optLong("chatId", 0L),
                userId = data.optLong("userId", 0L),
                username = data.optString("username", ""),
                state = data.optBoolean("state", false)
            )
            // The event is emitted only when both ids are positive and a non-blank username is
            // present; a missing state counts as false.
            if (event.chatId > 0 && event.userId > 0 && event.username.isNotBlank()) {
                _typing.tryEmit(event)
            }
        }

        // The reason field comes first. An object without it falls back to the argument's own
        // text, which for a JSONObject is its JSON. If that is blank too, the value is
        // "socket_error".
        s.on("chat:error") { args ->
            val reason = asJsonObject(args.firstOrNull())?.optString("reason")
                .orEmpty()
                .ifBlank { args.firstOrNull()?.toString().orEmpty() }
                .ifBlank { "socket_error" }
            _errors.tryEmit(reason)
        }

        // Only the chat id is logged: the payload carries the last message's text.
        s.on("chat:list:last") { args ->
            Log.d("MF_SOCKET", "chat:list:last received")
            // A payload that is not a JSON object, or that has no positive chat id, is dropped.
            val event = parseChatListLastEvent(args.firstOrNull()) ?: return@on
            Log.d("MF_SOCKET", "chat:list:last parsed chatId=${event.chatId}")
            _chatListLastEvents.tryEmit(event)
        }
    }

    private fun rejoinAll(s: Socket) {
        if (joinedChatList) {
            s.emit("chatlist:join")
        }
        // The ids are copied under the lock and emitted after it is released, so a concurrent
        // joinChat does not disturb the loop. These joins carry no ack, so a failed rejoin is not
        // reported and its id stays in the set.
        val ids = synchronized(joinedChats) { joinedChats.toList() }
        ids.forEach { chatId ->
            s.emit("chat:join", JSONObject().put("chatId", chatId))
        }
    }

    /**
     * If already connected, it only marks the state CONNECTED. Otherwise it suspends until
     * EVENT_CONNECT. Connect errors are just logged, so the wait ends only on connect, timeout or
     * cancellation. On timeout, withTimeout throws TimeoutCancellationException and the
     * cancellation handler removes the temporary listeners.
     */
    suspend fun ensureConnected() {
        val s = buildSocket()
        if (s.connected()) {
            _connectionState.value = SocketConnectionState.CONNECTED
            return
        }

        _connectionState.value = SocketConnectionState.CONNECTING

        withTimeout(20_000) {
            suspendCancellableCoroutine<Unit> { continuation ->
                lateinit var onConnect: Emitter.Listener
                // lateinit because each listener must name both listeners to remove them, and the
                // other does not yet exist when the first is created.
                lateinit var onError: Emitter.Listener

                onConnect = Emitter.Listener {
                    s.off(Socket.EVENT_CONNECT, onConnect)
                    s.off(Socket.EVENT_CONNECT_ERROR, onError)
                    // Guards against a connect that arrives after the coroutine was cancelled or
                    // already resumed.
                    if (continuation.isActive) continuation.resume(Unit)
                }

                onError = Emitter.Listener { args ->
                    // Keep waiting for connect/timeout and only log transient failures here.
                    Log.w("MF_SOCKET", "transient connect error while waiting: ${args.joinToString(" | ") { it?.toString().orEmpty() }}")
                }

                continuation.invokeOnCancellation {
                    s.off(Socket.EVENT_CONNECT, onConnect)
                    s.off(Socket.EVENT_CONNECT_ERROR, onError)
                }

                // Listeners are registered before connect() so a fast connect can't fire before
                // anyone is listening; a socket another caller connected meanwhile resumes at once.
                s.on(Socket.EVENT_CONNECT, onConnect)
                s.on(Socket.EVENT_CONNECT_ERROR, onError)
                if (s.connected()) onConnect.call() else s.connect()
            }
        }
    }

    /**
     * The flag is set before the emit, which expects no ack, so later reconnects rejoin the list
     * even if this emit went unanswered.
     */
    suspend fun joinChatList() {
        ensureConnected()
        val s = buildSocket()
        joinedChatList = true
        s.emit("chatlist:join")
    }

    /**
     * The chat id is recorded for rejoining only after an ack with ok=true. A null ack or ok=false
     * throws IOException with the server's error or "join_failed". A timeout surfaces as
     * TimeoutCancellationException, not as IOException.
     */
    @Throws(IOException::class)
    suspend fun joinChat(chatId: Long) {
        ensureConnected()
        val s = buildSocket()
        val ack = withTimeout(20_000) {
            emitForAck(s, "chat:join", JSONObject().put("chatId", chatId))
        }
        if (ack?.optBoolean("ok", false) == true) {
            synchronized(joinedChats) { joinedChats += chatId }
            return
        }

        val reason = ack?.optString("error").orEmpty().ifBlank { "join_failed" }
        throw IOException(reason)
    }

    fun leaveChat(chatId: Long) {
        // The id is removed before any socket check, so the chat is not rejoined even when this
        // call cannot reach the server.
        synchronized(joinedChats) { joinedChats.remove(chatId) }
        val s = socket ?: return
        if (!s.connected()) return
        s.emit("chat:leave", JSONObject().put("chatId", chatId))
    }

    /**
     * Fire-and-forget: it does not call ensureConnected, so the event is dropped whenever there is
     * no connected socket.
     */
    fun sendTyping(chatId: Long, state: Boolean) {
        val s = socket ?: return
        if (!s.connected()) return
        s.emit(
            "typing",
            JSONObject()
                .put("chatId", chatId)
                .put("state", state)
        )
    }

    /**
     * Delegates with no sticker; blank or null text is left out of the payload by
     * sendMessageInternal.
     */
    @Throws(IOException::class, JSONException::class)
    suspend fun sendText(
        chatId: Long,
        text: String?,
        replyToId: Long?,
        attachmentTokens: List<String>,
        clientNonce: String
    ): MessageDto {
        return sendMessageInternal(
            chatId = chatId,
            text = text,
            stickerItemId = null,
            replyToId = replyToId,
            attachmentTokens = attachmentTokens,
            clientNonce = clientNonce
        )
    }

    /**
     * Delegates with no text and no attachments, so the payload carries only the sticker, the
     * reply target and the nonce.
     */
    @Throws(IOException::class, JSONException::class)
    suspend fun sendSticker(
        chatId: Long,
        stickerItemId: Long,
        replyToId: Long?,
        clientNonce: String
    ): MessageDto {
        return sendMessageInternal(
            chatId = chatId,
            text = null,
            stickerItemId = stickerItemId,
            replyToId = replyToId,
            attachmentTokens = emptyList(),
            clientNonce = clientNonce
        )
    }

    @Throws(IOException::class)
    suspend fun editMessage(messageId: Long, text: String): MessageDto {
        ensureConnected()
        val s = buildSocket()
        val ack = withTimeout(20_000) {
            emitForAck(
                s,
                "message:edit",
                JSONObject()
                    .put("messageId", messageId)
                    .put("text", text)
            )
        }

        // A successful ack must also carry a message object that Moshi can parse; otherwise a
        // distinct IOException names which part was missing.
        if (ack?.optBoolean("ok", false) == true) {
            val msg = ack.optJSONObject("message")
                ?: throw IOException("edit_ack_without_message")
            return parseMessage(msg)
                ?: throw IOException("bad_message_payload")
        }

        val reason = ack?.optString("error").orEmpty().ifBlank { "edit_failed" }
        throw IOException(reason)
    }

    @Throws(IOException::class)
    suspend fun deleteMessage(messageId: Long) {
        ensureConnected()
        val s = buildSocket()
        val ack = withTimeout(20_000) {
            emitForAck(
                s,
                "message:delete",
                JSONObject().put("messageId", messageId)
            )
        }
        // Success needs only ok=true; any other ack, including none, throws with the server's
        // error or "delete_failed".
        if (ack?.optBoolean("ok", false) == true) {
            return
        }

        val reason = ack?.optString("error").orEmpty().ifBlank { "delete_failed" }
        throw IOException(reason)
    }

    @Throws(IOException::class, JSONException::class)
    private suspend fun sendMessageInternal(
        chatId: Long,
        text: String?,
        stickerItemId: Long?,
        replyToId: Long?,
        attachmentTokens: List<String>,
        clientNonce: String
    ): MessageDto {
        ensureConnected()

        val s = buildSocket()
        val payload = JSONObject()
            .put("chatId", chatId)
            .put("clientNonce", clientNonce)

        // chatId and clientNonce are always sent, the rest only when present. For example, text "
        // ", replyToId 3 and tokens ["a","b"] give
        // {"chatId":…,"clientNonce":…,"replyToId":3,"attachments":[{"upload_token":"a"},{"upload_token":"b"}]}.
        if (!text.isNullOrBlank()) payload.put("text", text)
        if (stickerItemId != null) payload.put("stickerItemId", stickerItemId)
        if (replyToId != null) payload.put("replyToId", replyToId)

        if (attachmentTokens.isNotEmpty()) {
            val arr = JSONArray()
            attachmentTokens.forEach { token ->
                arr.put(JSONObject().put("upload_token", token))
            }
            payload.put("attachments", arr)
        }

        val ack = withTimeout(20_000) {
            emitForAck(s, "message:send", payload)
        }

        // Resolves the send the same way as editMessage, with reasons prefixed "send" instead.
        if (ack?.optBoolean("ok", false) == true) {
            val msg = ack.optJSONObject("message")
                ?: throw IOException("send_ack_without_message")
            return parseMessage(msg)
                ?: throw IOException("bad_message_payload")
        }

        val reason = ack?.optString("error").orEmpty().ifBlank { "send_failed" }
        throw IOException(reason)
    }

    /**
     * Resumes with the ack's first argument as a JSONObject, or null if it is missing or not an
     * object. It has no timeout of its own, so callers wrap it in withTimeout. An ack arriving
     * after cancellation is ignored by the isActive check.
     */
    private suspend fun emitForAck(socket: Socket, event: String, payload: JSONObject): JSONObject? {
        return suspendCancellableCoroutine { continuation ->
            socket.emit(event, payload, Ack { args ->
                if (!continuation.isActive) return@Ack
                continuation.resume(asJsonObject(args.firstOrNull()))
            })
        }
    }

    /**
     * A JSONObject is turned back into text for Moshi. Any parse exception becomes null, as does a
     * raw value of another type.
     */
    private fun parseMessage(raw: Any?): MessageDto? {
        val json = when (raw) {
            is JSONObject -> raw.toString()
            is String -> raw
            else -> return null
        }
        return runCatching { messageAdapter.fromJson(json) }.getOrNull()
    }

    /**
     * Each field is looked up in camelCase, then snake_case, first on the root and then in the
     * nested chat or message object; the first key present wins. For example
     * {"chat_id":7,"chat":{"id":9}} yields chatId 7. unreadCount, isPrivate and isArchived stay
     * null when no key exists, so unknown stays distinct from false or zero.
     */
    private fun parseChatListLastEvent(raw: Any?): ChatListLastEvent? {
        val root = asJsonObject(raw) ?: return null
        val chat = root.optJSONObject("chat")
        val message = root.optJSONObject("message") ?: root.optJSONObject("last_message")
        val chatId = when {
            root.has("chatId") -> root.optLong("chatId", 0L)
            root.has("chat_id") -> root.optLong("chat_id", 0L)
            chat?.has("id") == true -> chat.optLong("id", 0L)
            else -> 0L
        }
        if (chatId <= 0L) return null

        val title = firstNotBlank(
            root.optNullableString("title"),
            chat?.optNullableString("title")
        )

        val unreadCount = when {
            root.has("unreadCount") -> root.optInt("unreadCount")
            root.has("unread_count") -> root.optInt("unread_count")
            chat?.has("unreadCount") == true -> chat.optInt("unreadCount")
            chat?.has("unread_count") == true -> chat.optInt("unread_count")
            else -> null
        }

        val lastAt = firstNotBlank(
            root.optNullableString("lastAt"),
            root.optNullableString("last_at"),
            message?.optNullableString("created_at"),
            message?.optNullableString("createdAt")
        )

        val lastUser = firstNotBlank(
            root.optNullableString("lastUser"),
            root.optNullableString("last_user"),
            message?.optNullableString("username")
        )

        val lastText = firstNotBlank(
            root.optNullableString("lastText"),
            root.optNullableString("last_text"),
            message?.optNullableString("content"),
            message?.optNullableString("text")
        )

        // Explicit root flags win. Otherwise a message with a non-empty attachments array counts,
        // so {"message":{"attachments":[]}} gives false.
        val hasAttachments = when {
            root.has("hasAttachments") -> root.optBoolean("hasAttachments", false)
            root.has("has_attachments") -> root.optBoolean("has_attachments", false)
            message != null -> {
                val attachments = message.optJSONArray("attachments")
                attachments != null && attachments.length() > 0
            }
            else -> false
        }

        // With no root flag, a non-blank sticker URL in either spelling means true. A missing
        // message gives null URLs, and so false.
        val hasSticker = when {
            root.has("hasSticker") -> root.optBoolean("hasSticker", false)
            root.has("has_sticker") -> root.optBoolean("has_sticker", false)
            else -> !message?.optNullableString("sticker_url").isNullOrBlank() ||
                !message?.optNullableString("stickerUrl").isNullOrBlank()
        }

        val isPrivate = when {
            root.has("isPrivate") -> root.optBoolean("isPrivate")
            root.has("is_private") -> root.optBoolean("is_private")
            chat?.has("isPrivate") == true -> chat.optBoolean("isPrivate")
            chat?.has("is_private") == true -> chat.optBoolean("is_private")
            else -> null
        }

        val isArchived = when {
            root.has("isArchived") -> root.optBoolean("isArchived")
            root.has("is_archived") -> root.optBoolean("is_archived")
            chat?.has("isArchived") == true -> chat.optBoolean("isArchived")
            chat?.has("is_archived") == true -> chat.optBoolean("is_archived")
            else -> null
        }

        return ChatListLastEvent(
            chatId = chatId,
            title = title,
            isPrivate = isPrivate,
            isArchived = isArchived,
            unreadCount = unreadCount,
            lastAt = lastAt,
            lastText = lastText,
            lastUser = lastUser,
            hasAttachments = hasAttachments,
            hasSticker = hasSticker
        )
    }

    /**
     * Strings are parsed as JSON and maps are converted; a failure in either becomes null instead
     * of an exception.
     */
    private fun asJsonObject(raw: Any?): JSONObject? {
        return when (raw) {
            is JSONObject -> raw
            is String -> runCatching { JSONObject(raw) }.getOrNull()
            is Map<*, *> -> runCatching { JSONObject(raw) }.getOrNull()
            else -> null
        }
    }

    // Returns the first value that is neither null nor blank.
    private fun firstNotBlank(vararg values: String?): String? {
        for (value in values) {
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    /**
     * An absent key, a JSON null or a whitespace-only value becomes null. Otherwise the value is
     * returned trimmed.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (isNull(name)) return null
        // optString turns a non-string value into its text, so a number 5 becomes "5" rather than
        // null.
        val value = optString(name, "").trim()
        return value.ifBlank { null }
    }
}
