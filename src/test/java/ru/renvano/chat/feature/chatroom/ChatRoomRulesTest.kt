/*
 * Pins the chat room view model's rules: error texts and which error survives a connection change,
 * marking read, merging, day separators, typing timers and send checks. Some tests push events
 * straight into the view model and read its state flow at once. Others sign in and run it against
 * the stub server or a MockWebServer, waiting on state. The typing test advances the main looper's
 * clock past the 2.5 s and 1.8 s timers and watches what bob's socket receives.
 */
package ru.renvano.chat.feature.chatroom

import android.os.Looper
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.renvano.chat.core.model.MessageDto
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.core.network.SocketConnectionState
import ru.renvano.chat.core.network.SocketTypingEvent
import ru.renvano.chat.feature.apiClientAt

@RunWith(RobolectricTestRunner::class)
class ChatRoomRulesTest {
    /**
     * Built on first use from the app's shared client, socket manager and chat DAO.
     */
    private val repository by lazy { ChatRoomRepository(app.apiClient, app.socketManager, app, app.database.chatDao()) }

    /**
     * A minimal message in chat 2 from user 1; createdAt is null unless copied.
     */
    private fun message(id: Long, content: String) = MessageDto(id, 2, 1, "alice", content = content, createdAt = null)

    /**
     * Runs block and returns its exception's message, or null when it succeeds.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun errorsMapToTextsAndTransportErrorsFollowTheConnection() = runBlocking {
        val vm = ChatRoomViewModel(2, repository)
        // toUserMessage is an extension scoped to the view model, hence the with. Surrounding
        // spaces are ignored and known codes and transport phrases map to texts. Any other text
        // passes through trimmed, and blank text gives the unknown-error text.
        val map = { raw: String -> with(vm) { raw.toUserMessage() } }
        assertEquals("Чат не найден или недоступен", map("  NOT_FOUND "))
        assertEquals("Нельзя отправить пустое сообщение", map("empty_message"))
        assertEquals("Ошибка подключения к realtime", map("xhr poll error"))
        assertEquals("Истекло время ожидания ответа сервера", map("SocketTimeoutException: timeout"))
        assertEquals("что-то иное", map(" что-то иное "))
        assertEquals("Неизвестная ошибка", map("  "))

        // Errors and connection states are emitted straight into the view model through these
        // collectors.
        val errors = ErrorMessageCollector(vm)
        val connection = ConnectionStateCollector(vm)
        errors.emit("banned")
        connection.emit(SocketConnectionState.CONNECTED)
        // A non-transport error stays shown while connected.
        assertEquals("У Вас нет доступа к этому чату", vm.state.value.error)
        errors.emit("xhr poll error")
        // A transport error does not replace it while the socket reports CONNECTED.
        assertEquals("У Вас нет доступа к этому чату", vm.state.value.error)
        connection.emit(SocketConnectionState.ERROR)
        errors.emit("xhr poll error")
        // Once the connection is in ERROR, the same transport error is shown.
        assertEquals("Ошибка подключения к realtime", vm.state.value.error)
        connection.emit(SocketConnectionState.CONNECTED)
        // Returning to CONNECTED clears the error.
        assertEquals(null, vm.state.value.error)
    }

    @Test
    fun startMarksTheNewestMessageReadInWhateverOrderTheHistoryComes() {
        signIn("alice", "alice123")
        val server = MockWebServer()
        // The history arrives out of order: 3, 1, 2.
        val items = listOf(3, 1, 2).joinToString(",") { """{"id":$it,"chat_id":2,"user_id":1,"username":"alice","created_at":null}""" }
        server.enqueue(MockResponse().setBody("""{"ok":true,"items":[$items],"has_more":false,"next_before":null,"next_after_id":3,"direction":"latest"}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true,"chat_id":2,"last_read_message_id":3,"unread_count":0}"""))
        val vm = ChatRoomViewModel(2, ChatRoomRepository(apiClientAt(server.url("/").toString()), app.socketManager, app, app.database.chatDao()))
        vm.start()
        waitFor("started") { !vm.state.value.loading }
        // start sorts the history by id, ascending.
        assertEquals(listOf(1L, 2L, 3L), vm.state.value.messages.map { it.id })
        server.takeRequest()
        // The first request is the history. The mark-read call that follows names 3, the highest
        // id, not 2, the last in the payload.
        assertEquals(3L, JSONObject(server.takeRequest().body.readUtf8()).getLong("messageId"))
        server.shutdown()
    }

    @Test
    fun mergeIncomingUpsertsByIdAndKeepsIdOrder() {
        val vm = ChatRoomViewModel(2, repository)
        vm.mergeIncoming(message(5, "пять"))
        vm.mergeIncoming(message(3, "три"))
        vm.mergeIncoming(message(5, "пять, правка"))
        // 5 is added, 3 is placed before it, and the second 5 replaces the first instead of adding
        // a copy.
        assertEquals(listOf(3L, 5L), vm.state.value.messages.map { it.id })
        assertEquals("пять, правка", vm.state.value.messages.last().content)
    }

    @Test
    fun timelinePutsOneSeparatorBeforeEachDay() {
        // Now, formatted in UTC, so the last message falls on today.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        // Times come in several forms: ISO with millis and Z, space-separated with no zone, a
        // +03:00 offset, null and now. 14:00+03:00 is 11:00 UTC, still 13 May. The null-time
        // message 4 joins the day before it and opens no separator of its own.
        val times = listOf("2024-05-12T11:00:00.000Z", "2024-05-12 11:30:00", "2024-05-13T14:00:00+03:00", null, now)
        val items = times.mapIndexed { i, time -> message(i + 1L, "m").copy(createdAt = time) }.buildTimelineItems()
        assertEquals(
            listOf("12 мая 2024", "1", "2", "13 мая 2024", "3", "4", "Сегодня", "5"),
            items.map { if (it is ChatTimelineItem.DateSeparator) it.label else (it as ChatTimelineItem.MessageItem).message.id.toString() },
        )
    }

    @Test
    fun typingRules() {
        signIn("alice", "alice123")
        val vm = ChatRoomViewModel(2, repository)
        vm.start()
        // Typing needs a joined room, so the wait covers both the loaded history and a CONNECTED
        // socket.
        waitFor("joined") { !vm.state.value.loading && vm.state.value.connectionState == SocketConnectionState.CONNECTED }

        // Incoming: shown at once, gone 2.5 s after the last "true", or at once on "false".
        val incoming = TypingEventCollector(vm)
        runBlocking { incoming.emit(SocketTypingEvent(2, 7, "zoe", true)) }
        assertEquals(listOf("zoe"), vm.state.value.typingUsers)
        // 2.6 s of looper time passes the 2.5 s expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_600))
        assertEquals(emptyList<String>(), vm.state.value.typingUsers)
        runBlocking { incoming.emit(SocketTypingEvent(2, 7, "zoe", true)) }
        // false removes zoe at once, with no wait.
        runBlocking { incoming.emit(SocketTypingEvent(2, 7, "zoe", false)) }
        assertEquals(emptyList<String>(), vm.state.value.typingUsers)

        // Outgoing, as the other member sees it: "true" once per burst, "false" after 1.8 s idle or
        // at once on blank input, nothing while editing.
        val bob = ChatSocketManager(SERVER, otherUser("bob", "bob123"))
        runBlocking { bob.joinChat(2) }
        val seen = CopyOnWriteArrayList<Boolean>()
        val scope = CoroutineScope(Dispatchers.IO)
        // Subscribed before the first input, so its "true" is not sent before anyone listens.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { bob.typing.collect { if (it.username == "alice") seen += it.state } }
        // Two keystrokes in one burst yield a single true.
        vm.onInputChange("п")
        vm.onInputChange("пр")
        waitFor("true") { seen == listOf(true) }
        // 1.9 s idle passes the 1.8 s timer, so false is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900))
        waitFor("false after idle") { seen == listOf(true, false) }
        vm.onInputChange("x")
        // A new burst: x sends true and the blank input sends false at once.
        vm.onInputChange(" ")
        waitFor("false on blank") { seen == listOf(true, false, true, false) }
        // While editing, input sends nothing. After cancelEdit, y starts a burst again, so the
        // fifth event is true and no edit-time events come before it.
        vm.beginEdit(message(1, "старое"))
        vm.onInputChange("новое")
        vm.cancelEdit()
        vm.onInputChange("y")
        waitFor("nothing while editing") { seen.size == 5 }
        assertEquals(listOf(true, false, true, false, true), seen)
        scope.cancel()
    }

    @Test
    fun uploadChecksAndEmptyMessages() {
        signIn("alice", "alice123")
        val before = runBlocking { app.apiClient.api.messages(2, limit = 1) }.items.last().id
        val vm = ChatRoomViewModel(2, repository)

        // A file that is neither image nor audio is refused, with its message, before any upload.
        val notes = TestDocsProvider.doc("notes.txt", "text/plain").toPendingAttachmentUi(app)
        assertEquals(PendingAttachmentUi(notes.uri, "notes.txt", "text/plain", "file"), notes)
        vm.addPickedAttachments(listOf(notes))
        // Sending with a file attachment is refused; the error is set and the attachment stays in
        // the list.
        vm.sendPrimaryAction()
        waitFor("refused") { vm.state.value.error != null }
        assertEquals("Этот тип файла не поддерживается", vm.state.value.error)
        assertEquals(listOf(notes), vm.state.value.attachments)

        // 26 214 401 bytes is one byte over 25 MiB (26 214 400).
        val huge = TestDocsProvider.doc("huge.png", "image/png", size = 26_214_401L).toPendingAttachmentUi(app)
        assertEquals("file_too_large", failure { repository.sendMessage(2, "x", null, listOf(huge)) })
        // Eleven images are more than one message may carry.
        val eleven = (1..11).map { TestDocsProvider.doc("p$it.png", "image/png").toPendingAttachmentUi(app) }
        assertEquals("too_many_attachments", failure { repository.sendMessage(2, "x", null, eleven) })

        // An empty message is not sent: the view model keeps it, and the server refuses one.
        vm.removeAttachment(notes.uri)
        vm.onInputChange("   ")
        // Blank text and no attachments: sendPrimaryAction does nothing and sending stays false.
        vm.sendPrimaryAction()
        assertFalse(vm.state.value.sending)
        // The repository passes blank text on, and the server answers empty_message.
        assertEquals("empty_message", failure { repository.sendMessage(2, "  ", null, emptyList()) })
        // The newest message id is unchanged, so none of these attempts stored a message.
        assertEquals(before, runBlocking { app.apiClient.api.messages(2, limit = 1) }.items.last().id)
    }
}
