/*
 * Unit-level rules below the chat room: how ChatSocketManager reads chat-list events, how
 * PersistentCookieJar saves and restores cookies, and how the Room chat DAO sorts and clears. The
 * parser is private, so the test reaches it by reflection on a fresh manager. Persistence is
 * checked by building new jar instances over the same app. DAO results are read from the first
 * emission of its observe flows.
 */
package ru.renvano.chat.feature.chatroom

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renvano.chat.core.network.ChatListLastEvent
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.core.network.PersistentCookieJar
import ru.renvano.chat.db.ChatEntity
import ru.renvano.chat.db.MessageEntity

@RunWith(RobolectricTestRunner::class)
class ChatDataRulesTest {
    /**
     * Calls the private parseChatListLastEvent(Any) reflectively. raw may be a JSONObject or a
     * String, and a null result comes back as null.
     */
    private fun parse(raw: Any): ChatListLastEvent? =
        ChatSocketManager::class.java.getDeclaredMethod("parseChatListLastEvent", Any::class.java)
            .apply { isAccessible = true }
            .invoke(ChatSocketManager(SERVER, OkHttpClient()), raw) as ChatListLastEvent?

    @Test
    fun chatListLastPayloads() {
        // The chat id and unread count may come nested under chat.
        assertEquals(ChatListLastEvent(chatId = 7, unreadCount = 3), parse(JSONObject("""{"chat":{"id":7,"unread_count":3}}""")))
        // Top-level chatId 5 wins over chat_id 9. The blank title and lastText fall back to
        // chat.title and message.content, and message supplies the user and time. One attachment,
        // even an empty object, sets hasAttachments. The payload is passed as a String, so text is
        // parsed as well.
        assertEquals(
            ChatListLastEvent(chatId = 5, title = "Чат", lastAt = "2024-05-01", lastText = "привет", lastUser = "bob", hasAttachments = true),
            parse(
                """{"chatId":5,"chat_id":9,"title":" ","chat":{"title":"Чат"},"lastText":"  ",
                   "message":{"content":"привет","username":"bob","created_at":"2024-05-01","attachments":[{}]}}""",
            ),
        )
        // snake_case keys are read too. sticker_url sets hasSticker, while an empty attachments
        // list leaves hasAttachments unset.
        assertEquals(
            ChatListLastEvent(chatId = 4, isPrivate = false, unreadCount = 0, hasSticker = true),
            parse(JSONObject("""{"chat_id":4,"is_private":false,"unreadCount":0,"message":{"sticker_url":"/s.png","attachments":[]}}""")),
        )
        // Without any chat id there is no event, and text that is not JSON gives null instead of
        // throwing.
        assertNull(parse(JSONObject("""{"title":"без id"}""")))
        assertNull(parse("не json"))
    }

    @Test
    fun cookieJarPersistsPerPathDropsExpiredAndClears() {
        val url = "http://127.0.0.1/api/chats".toHttpUrl()
        fun cookie(text: String) = Cookie.parse(url, text)!!
        // Three cookies from a response for /api/chats. Two share the name a but differ in path,
        // so both are stored.
        PersistentCookieJar(app).saveFromResponse(url, listOf(cookie("sid=1; Path=/; Max-Age=3600"), cookie("a=2; Path=/api"), cookie("a=3; Path=/")))

        // A new jar over the same app reads what the first one saved.
        val restored = PersistentCookieJar(app)
        // At /api/chats all three match: sid and a=3 through Path=/, and a=2 through /api.
        assertEquals("sid=1; a=2; a=3", restored.buildCookieHeader("http://127.0.0.1/api/chats"))
        // At the root only the Path=/ cookies apply, so a=2 is left out.
        assertEquals("sid=1; a=3", restored.buildCookieHeader("http://127.0.0.1/"))
        // Another host, or text that is not a URL, gives null rather than an empty header.
        assertNull(restored.buildCookieHeader("http://other.host/"))
        assertNull(restored.buildCookieHeader("не адрес"))

        // Max-Age=0 expires sid and removes it from storage, so only a=3 remains.
        restored.saveFromResponse(url, listOf(cookie("sid=1; Path=/; Max-Age=0")))
        assertEquals("a=3", PersistentCookieJar(app).buildCookieHeader("http://127.0.0.1/"))

        // clear wipes storage, so a fresh jar finds nothing even for the deepest path.
        restored.clear()
        assertNull(PersistentCookieJar(app).buildCookieHeader("http://127.0.0.1/api/chats"))
    }

    @Test
    fun roomQueries() = runBlocking {
        val dao = app.database.chatDao()
        fun chat(id: Long, lastAt: String?, unread: Int = 0, title: String = "Чат $id") =
            ChatEntity(id, title, false, false, unread, lastAt, "текст", "bob")
        fun message(id: Long, chatId: Long, createdAt: String?) =
            MessageEntity(id, chatId, 2, "bob", null, "m$id", null, createdAt, null)

        // Chats are listed by lastAt, newest first, with a null time last: 3 (June), 1 (May), then
        // 2.
        dao.upsertChats(listOf(chat(1, "2024-05-01T10:00:00Z", unread = 2), chat(2, null), chat(3, "2024-06-01T10:00:00Z")))
        assertEquals(listOf(3L, 1L, 2L), dao.observeChats().first().map { it.id })
        dao.clearUnreadCount(1)
        assertEquals(0, dao.getChatById(1)?.unreadCount)
        // Upsert replaces chat 2 by id, and its July time moves it to the top: the titles become
        // Новое, Чат 3, Чат 1.
        dao.upsertChat(chat(2, "2024-07-01T10:00:00Z", title = "Новое"))
        assertEquals(listOf("Новое", "Чат 3", "Чат 1"), dao.observeChats().first().map { it.title })

        dao.upsertMessages(listOf(message(1, 1, "2024-05-01"), message(2, 1, null), message(3, 1, "2024-05-02"), message(4, 2, "2024-05-03")))
        // Only chat 1's messages are returned, sorted the same way: 3 (May 2), 1 (May 1), then 2
        // with no time.
        assertEquals(listOf(3L, 1L, 2L), dao.observeMessages(1).first().map { it.id })
        // clearMessages works per chat and clearChats leaves messages alone, so chat 2's message 4
        // survives both.
        dao.clearMessages(1)
        dao.clearChats()
        assertEquals(emptyList<ChatEntity>(), dao.observeChats().first())
        assertEquals(listOf(4L), dao.observeMessages(2).first().map { it.id })
    }
}
