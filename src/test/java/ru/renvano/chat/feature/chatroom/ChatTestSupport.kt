/*
 * Helpers for chat tests that run under Robolectric against a live server, whose base URL comes
 * from the renvano.server system property. signIn drives the app's own API client. otherUser
 * builds a second OkHttpClient with its own cookie jar, so that upload can act as another
 * participant in the chat. Before each POST, that client fetches a fresh CSRF token. waitFor polls
 * the main looper until a condition holds, and the ComposeUiTest extensions build on it to wait
 * for text or content descriptions. TestDocsProvider serves documents from a shared map, so doc
 * must be called before the URI it returns is queried or opened.
 */
package ru.renvano.chat.feature.chatroom

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.renvano.chat.RenvaNoApp

internal val SERVER: String = System.getProperty("renvano.server") ?: "http://127.0.0.1:3000/"
/**
 * A getter, so the application context is looked up on every access rather than captured once.
 */
internal val app: RenvaNoApp get() = ApplicationProvider.getApplicationContext()

/**
 * The first eight characters of a random UUID keep names apart between runs, e.g. unique("Chat")
 * gives "Chat" followed by eight hex characters.
 */
internal fun unique(prefix: String) = "$prefix ${UUID.randomUUID().toString().take(8)}"

/** Signs the app's own client in, as the sign-in screen leaves it: session cookie and CSRF token. */
internal fun signIn(user: String, password: String) = runBlocking {
    // The token is stored before login is called, so it is already in the prefs when the login
    // request is built.
    app.sessionPrefs.setCsrfToken(app.apiClient.api.getCsrf().csrfToken.orEmpty())
    // check throws IllegalStateException when the body is missing or ok is not true, so the test
    // fails at sign-in rather than at a later step.
    check(app.apiClient.api.login(user, password).body()?.ok == true)
}

/** The other side of a chat: a separate session with its own cookies. */
internal fun otherUser(user: String, password: String): OkHttpClient {
    // An in-memory jar that appends every cookie it is given and sends all of them to any URL,
    // ignoring domain and path.
    val jar = object : CookieJar {
        val cookies = mutableListOf<Cookie>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this.cookies += cookies }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.toList()
    }
    val client = OkHttpClient.Builder().cookieJar(jar).build()
    val form = FormBody.Builder().add("username", user).add("password", password).build()
    // csrf(client) runs on the same client before the POST is executed, so any cookie set by the
    // token request is already in the jar when the login is sent.
    client.newCall(Request.Builder().url(SERVER + "api/auth/login").header("CSRF-Token", csrf(client)).post(form).build())
        .execute().use { check(it.isSuccessful) }
    return client
}

/**
 * Each call fetches a new token; body!! throws if the response has no body, and getString throws
 * if csrfToken is absent.
 */
private fun csrf(client: OkHttpClient) = client.newCall(Request.Builder().url(SERVER + "api/auth/csrf").build()).execute()
    .use { JSONObject(it.body!!.string()).getString("csrfToken") }

/** The other side's upload of one image to a chat, as the composer uploads; gives its upload token. */
internal fun upload(client: OkHttpClient, chatId: Long, name: String): String {
    // The part's content is the text "bytes of <name>", labelled image/png, which is enough for
    // the server to take it as an image upload.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("files", name, "bytes of $name".toRequestBody("image/png".toMediaType())).build()
    // Reads upload_token from the first entry of items; getJSONObject(0) throws JSONException when
    // items is empty.
    return client.newCall(Request.Builder().url(SERVER + "api/chats/$chatId/upload").header("CSRF-Token", csrf(client)).post(body).build())
        .execute().use { JSONObject(it.body!!.string()).getJSONArray("items").getJSONObject(0).getString("upload_token") }
}

/** Runs the main looper (where the view models and the UI live) until the condition holds. */
internal fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // Absolute deadline, measured in wall-clock time.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs every task already posted to the main looper, which lets work scheduled on
        // Main move forward.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked before the deadline, so one that becomes true on the last pass
        // still passes; otherwise this throws IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The short sleep gives background threads, such as network calls, time to deliver between
        // passes.
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitText(text: String, substring: Boolean = false) = waitFor(text) {
    // Lets Compose settle before the semantics tree is read.
    waitForIdle()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitGone(text: String) = waitFor("no $text") {
    waitForIdle()
    // Unlike waitText, this matches only the exact text.
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitDesc(desc: String) = waitFor(desc) {
    waitForIdle()
    onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
}

/** Stands in for the system's document picker: serves named files with a type and a size. */
class TestDocsProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Returns null for a name that was never registered through doc.
     */
    override fun getType(uri: Uri): String? = docs[uri.lastPathSegment]?.first

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // getValue throws NoSuchElementException for an unregistered name; lastPathSegment is the
        // name that doc put in the URI.
        val (_, bytes, size) = docs.getValue(uri.lastPathSegment!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // A size override wins over the real length: doc("a.png", "image/png", 50_000_000)
            // reports 50000000, while its stream yields only the short text "bytes of a.png".
            addRow(arrayOf(uri.lastPathSegment, size ?: bytes.size.toLong()))
        }
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "ru.renvano.chat.test.docs"
        /**
         * Lives in the companion, so it is shared by every use in the same class loader; a later
         * doc with the same name replaces the earlier entry.
         */
        private val docs = mutableMapOf<String, Triple<String, ByteArray, Long?>>()

        /** A picked document; [size] is what the provider reports when it differs from the bytes. */
        fun doc(name: String, mime: String, size: Long? = null): Uri {
            // Registers the provider under AUTHORITY on every call, so the resolver can find it
            // for the URI returned below.
            Robolectric.setupContentProvider(TestDocsProvider::class.java, AUTHORITY)
            val bytes = "bytes of $name".toByteArray()
            docs[name] = Triple(mime, bytes, size)
            // The shadow resolver answers openInputStream on this URI with a new stream over the
            // same bytes each time.
            return Uri.parse("content://$AUTHORITY/$name").also { uri ->
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            }
        }
    }
}
