/*
 * Drives MainActivity end to end against the stub server. Each test signs in, starts the activity,
 * then polls the UI, the app's socket or the server's API instead of assuming timing. A second
 * ChatSocketManager, signed in as bob, plays the other member, so new messages, stickers, edits,
 * deletions and typing reach the app through the server as they would from another device. The
 * helpers open the private chat once its socket is CONNECTED, send through the composer once its
 * button is enabled, feed document-picker results back to the activity, and open a message's
 * action sheet.
 */
package ru.renvano.chat.feature.chatroom

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.runAndroidComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.renvano.chat.MainActivity
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.feature.chatlist.ChatListRepository
import ru.renvano.chat.ui.BoundAudioService

/**
 * The chat jobs from MainActivity against the stub server, signed in as the sign-in screen leaves
 * the app. Texts are unique, so other tests' messages in the same chats don't matter.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * Binds the audio service around each test; the attachment test's playback goes through it.
     */
    @get:Rule
    val audioService = BoundAudioService()

    /**
     * Signs in before the activity starts, so MainActivity opens already signed in.
     */
    private fun signedIn(user: String, password: String, block: AndroidComposeUiTest<MainActivity>.() -> Unit) {
        signIn(user, password)
        runAndroidComposeUiTest<MainActivity> { block() }
    }

    private fun AndroidComposeUiTest<MainActivity>.openPrivateChat() {
        waitText("Алиса и Боб")
        onNodeWithText("Алиса и Боб").performClick()
        // The room counts as open only when the emoji button exists and the app socket is
        // CONNECTED. runCatching turns a missing node into false so the poll keeps going.
        waitFor("room joined") { waitForIdle(); runCatching { onNodeWithContentDescription("Эмодзи").assertExists() }.isSuccess && app.socketManager.connectionState.value.name == "CONNECTED" }
    }

    private fun AndroidComposeUiTest<MainActivity>.send(text: String?) {
        // The composer is the text field that is not the pack-title field, which shares the screen
        // once the pack form is open. A null text sends what is already composed, such as
        // attachments alone.
        if (text != null) onNode(hasSetTextAction() and !hasText("Название")).performTextReplacement(text)
        // The send button can still be disabled right after input, so it is polled until enabled
        // before the click.
        waitFor("send enabled") { waitForIdle(); runCatching { onNodeWithContentDescription("Отправить").assertIsEnabled() }.isSuccess }
        onNodeWithContentDescription("Отправить").performClick()
    }

    /** What the system's document picker hands back to the launcher the screen registered. */
    private fun AndroidComposeUiTest<MainActivity>.pick(vararg uris: Uri) {
        waitForIdle()
        val shadow = shadowOf(activity!!)
        // Robolectric recorded the screen's picker launch. The result is delivered against that
        // same request intent, so the launcher the screen registered receives it.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The first URI opens the ClipData and the rest are added as items, the shape of a
        // multi-select pick.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun AndroidComposeUiTest<MainActivity>.openActions(text: String) {
        waitFor("actions of $text") {
            // Low in the bubble, below a reply quote, which has a tap of its own.
            if (onAllNodesWithText("Ответить").fetchSemanticsNodes().isEmpty()) {
                onAllNodesWithText(text)[0].performTouchInput { click(percentOffset(0.5f, 0.95f)) }
            }
            waitForIdle()
            onAllNodesWithText("Ответить").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * The newest message id in a chat, read from the API with limit 1; used as a baseline to spot
     * the next message.
     */
    private fun lastMessageId(chatId: Long) = runBlocking { app.apiClient.api.messages(chatId, limit = 1) }.items.last().id

    @Test
    fun chatListRefreshesFollowsRealtimeAndOpensTheRoom() = signedIn("alice", "alice123") {
        waitText("Общий чат")
        waitText("Алиса и Боб")
        assertTrue(onAllNodesWithText("Книжный клуб").fetchSemanticsNodes().isEmpty())
        // The list joins its realtime room once the socket is up.
        waitFor("socket") { app.socketManager.connectionState.value.name == "CONNECTED" }
        // Half a second more gives the list's join time to reach the server before bob sends, so
        // the event is not missed.
        Thread.sleep(500)
        val text = unique("Список")
        // bob's own client and socket, so his messages arrive through the server like another
        // device's.
        val bobClient = otherUser("bob", "bob123")
        val bob = ChatSocketManager(SERVER, bobClient)
        // Chat 2 is the private chat of alice and bob.
        runBlocking { bob.sendText(2, text, null, emptyList(), "n") }
        waitText("bob: $text")
        // The realtime event is also written to the local database, with the last text and a
        // nonzero unread count that the list shows as a badge.
        val stored = runBlocking { app.database.chatDao().getChatById(2) }!!
        assertEquals(text, stored.lastText)
        assertTrue(stored.unreadCount > 0)
        waitText(stored.unreadCount.toString())
        // The message text must not appear anywhere in the socket log.
        assertTrue(ShadowLog.getLogsForTag("MF_SOCKET").none { text in it.msg })
        // Messages without text: a placeholder live, and no "empty chat" once the list is read again.
        runBlocking { bob.sendSticker(2, 3, null, "n") }
        waitText("bob: [Стикер]")
        val image = unique("f").replace(' ', '-') + ".png"
        runBlocking { bob.sendText(2, null, null, listOf(upload(bobClient, 2, image)), "n") }
        waitText("bob: [Вложение]")
        // A full refresh from the API must still show the sender rather than the empty-chat text
        // for a text-less last message.
        runBlocking { ChatListRepository(app.apiClient, app.database.chatDao(), app.socketManager).refresh() }
        waitText("bob")
        assertTrue(onAllNodesWithText("Сообщений пока нет").fetchSemanticsNodes().isEmpty())
        openPrivateChat()
        // Inside the room the uploaded image is found by its file name as content description.
        waitDesc(image)
    }

    @Test
    fun roomSendsRepliesEditsCopiesAndDeletes() = signedIn("alice", "alice123") {
        openPrivateChat()
        val text = unique("Привет")
        send(text)
        waitText(text)
        openActions(text)
        onNodeWithText("Ответить").performClick()
        // Reply mode shows a header that names the author being answered.
        waitText("Ответ: alice")
        val reply = unique("Ответ")
        send(reply)
        waitText(reply)
        // The text appears twice: the original message and the quote inside the reply.
        waitFor("quote") { onAllNodesWithText(text).fetchSemanticsNodes().size == 2 }
        onAllNodesWithText(text)[1].performClick()
        openActions(reply)
        onNodeWithText("Редактировать").performClick()
        waitText("Редактирование")
        val edited = "$reply (правка)"
        // While editing, the only text field is the composer holding the old text, which is
        // replaced whole.
        onNode(hasSetTextAction()).performTextReplacement(edited)
        onNodeWithContentDescription("Сохранить").performClick()
        waitText(edited)
        // The edited mark may be part of a longer line, so it is matched as a substring.
        waitText("изменено", substring = true)
        openActions(edited)
        onNodeWithText("Копировать").performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Copy places the edited text as the first clip item.
        assertEquals(edited, clipboard?.primaryClip?.getItemAt(0)?.text?.toString())
        openActions(edited)
        onNodeWithText("Удалить").performClick()
        waitText("Удалить сообщение?")
        // The confirmation sheet replaces the action sheet. Waiting until one Удалить node is left
        // makes the next click hit the confirm button.
        waitFor("sheet closed") { onAllNodesWithText("Удалить").fetchSemanticsNodes().size == 1 }
        onNodeWithText("Удалить").performClick()
        waitGone(edited)
    }

    @Test
    fun roomShowsLiveEventsTypingAndEmojiAndMarksRead() = signedIn("alice", "alice123") {
        openPrivateChat()
        val bob = ChatSocketManager(SERVER, otherUser("bob", "bob123"))
        // bob joins chat 2 so his socket receives alice's typing events; the collector on IO keeps
        // only her states.
        runBlocking { bob.joinChat(2) }
        val typing = CopyOnWriteArrayList<Boolean>()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { bob.typing.collect { if (it.username == "alice") typing += it.state } }
        // Repeated as a typing client does, until the room has joined and shows it.
        waitFor("bob typing shown") {
            bob.sendTyping(2, true)
            waitForIdle()
            onAllNodesWithText("bob печатает…").fetchSemanticsNodes().isNotEmpty()
        }
        // One typed letter must reach bob as typing true.
        onNode(hasSetTextAction()).performTextInput("п")
        waitFor("typing sent") { typing.firstOrNull() == true }
        onNodeWithContentDescription("Эмодзи").performClick()
        // Picking an emoji appends it to the composed text rather than sending it.
        onNodeWithText("👍").performClick()
        onNode(hasSetTextAction()).assert(hasText("п👍"))
        val live = unique("Живое")
        // bob's send returns the stored message, whose id drives the later edit and delete.
        val message = runBlocking { bob.sendText(2, live, null, emptyList(), "n") }
        waitText(live)
        runBlocking { bob.editMessage(message.id, "$live!") }
        waitText("$live!")
        // With the room open, bob's new message is marked read on the server, so the chat's unread
        // count from the API falls to 0.
        waitFor("read mark") { runBlocking { app.apiClient.api.chats() }.chats.first { it.id == 2L }.unreadCount == 0 }
        runBlocking { bob.deleteMessage(message.id) }
        waitGone("$live!")
        // Stops the typing collector so it does not outlive the test.
        scope.cancel()
    }

    @Test
    fun attachmentsUploadSendPreviewDownloadAndPlay() = signedIn("alice", "alice123") {
        openPrivateChat()
        val image = unique("pic").replace(' ', '-') + ".png"
        val audio = unique("tone").replace(' ', '-') + ".wav"
        onNodeWithContentDescription("Прикрепить").performClick()
        // Two documents in one pick, an image and a WAV; both show as pending by name before
        // sending.
        pick(TestDocsProvider.doc(image, "image/png"), TestDocsProvider.doc(audio, "audio/wav"))
        waitText(image)
        waitText(audio)
        // Attachments only: the text stays empty.
        send(null)
        // The audio gets a play button named after its file, and the image is described by its
        // name.
        waitDesc("Воспроизвести $audio")
        waitDesc(image)
        onNodeWithContentDescription(image).performClick()
        waitText("Скачать")
        onNodeWithText("Скачать").performClick()
        // A toast starting with Скачиваем marks the download in progress; the wait ends when a
        // later toast replaces it.
        waitFor("download") { !ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Скачиваем") }
        assertEquals("Сохранено: $image", ShadowToast.getTextOfLatestToast())
        onNodeWithText("Закрыть").performClick()
        onNodeWithContentDescription("Воспроизвести $audio").performClick()
        // Playback reaches the controller as the attachment's absolute server URL.
        waitFor("playing") { app.audioController.state.value.currentUrl.orEmpty().let { it.startsWith(SERVER) && it.endsWith(".wav") } }
    }

    @Test
    fun stickersAreLockedForAPlainUser() = signedIn("alice", "alice123") {
        openPrivateChat()
        onNodeWithContentDescription("Стикеры").performClick()
        waitText("Стикеры доступны только меценатам")
        assertTrue(onAllNodesWithText("Новый пак").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun patronSendsAStickerCreatesAPackAndUploadsToIt() = signedIn("bob", "bob123") {
        openPrivateChat()
        // The baseline for telling the sticker message apart from older ones.
        val before = lastMessageId(2)
        onNodeWithContentDescription("Стикеры").performClick()
        waitText("Котики Боба")
        onNodeWithText("Котики Боба").performClick()
        waitDesc("🐱")
        onNodeWithContentDescription("🐱").performClick()
        waitFor("sticker sent") {
            // The sticker counts as sent when a newer message carries sticker item 3.
            runBlocking { app.apiClient.api.messages(2, limit = 1) }.items.last().let { it.id > before && it.stickerItemId == 3L }
        }
        waitFor("actions of the sticker") {
            // A sticker has no text, so the last node described as Стикер is tapped to open its
            // sheet.
            if (onAllNodesWithText("Ответить").fetchSemanticsNodes().isEmpty()) onAllNodesWithContentDescription("Стикер").onLast().performClick()
            waitForIdle()
            onAllNodesWithText("Ответить").fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithText("Ответить").performClick()
        // The reply header shows the sticker placeholder next to the author line.
        onNode(hasText("[Стикер]") and hasAnySibling(hasText("Ответ: bob"))).assertExists()
        onNodeWithText("Новый пак").performClick()
        val title = unique("Пак")
        // The pack form's title field is the text field whose text is Название.
        onNode(hasSetTextAction() and hasText("Название")).performTextInput(title)
        onNodeWithText("Создать").performClick()
        waitText("В наборе пока нет стикеров")
        // The new pack exists on the server with that title and no items.
        assertTrue(runBlocking { app.apiClient.api.myStickerPacks() }.packs.any { it.title == title && it.items.isEmpty() })
        onNodeWithText("Загрузить в пак").performClick()
        // Two images in one pick are uploaded into the new pack. Each then shows with a content
        // description that starts with Стикер, hence the substring count of two.
        pick(TestDocsProvider.doc(unique("st").replace(' ', '-') + ".png", "image/png"), TestDocsProvider.doc(unique("st").replace(' ', '-') + ".png", "image/png"))
        waitFor("two stickers") { waitForIdle(); onAllNodesWithContentDescription("Стикер ", substring = true).fetchSemanticsNodes().size == 2 }
        assertTrue(onAllNodesWithText("В наборе пока нет стикеров").fetchSemanticsNodes().isEmpty())
    }
}
