/*
 * Downloads a chat attachment over HTTP and saves it in the shared Downloads area, reporting
 * progress and the outcome through toasts. enqueue shows a toast on the caller's thread, then runs
 * downloadInternal on the IO dispatcher and posts the result back on the main thread.
 * downloadInternal resolves the URL and sends a GET that carries any WebView cookies for it. It
 * then picks a MIME type and file name, and streams the body through MediaStore on Android 10+ or
 * into an app-specific external folder on older releases.
 */
package ru.renvano.chat.feature.chatroom

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AttachmentDownloadHelper {

    /**
     * The supervisor job keeps one failed launch from cancelling the shared scope. Nothing ever
     * cancels the scope, so a download keeps running after the calling screen is gone.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Fire-and-forget: it returns at once, and the caller learns the outcome only through the
     * toasts.
     */
    fun enqueue(
        context: Context,
        rawUrl: String,
        suggestedName: String? = null,
        mime: String? = null,
    ) {
        val appContext = context.applicationContext
        val displayName = suggestedName?.trim().orEmpty()
        val progressMessage = if (displayName.isBlank()) {
            "Начинаем скачивание…"
        } else {
            "Скачиваем: $displayName"
        }
        // This runs on the caller's thread before the coroutine starts, so enqueue is expected to
        // be called from the main thread.
        Toast.makeText(appContext, progressMessage, Toast.LENGTH_SHORT).show()

        scope.launch {
            // runCatching sits inside withContext, so any exception from the blocking download
            // becomes a Result, and the success or failure toast is shown back on the main
            // dispatcher.
            withContext(Dispatchers.IO) {
                runCatching {
                    downloadInternal(
                        context = appContext,
                        rawUrl = rawUrl,
                        suggestedName = suggestedName,
                        mime = mime,
                    )
                }
            }.onSuccess { savedName ->
                Toast.makeText(
                    appContext,
                    "Сохранено: $savedName",
                    Toast.LENGTH_SHORT,
                ).show()
            }.onFailure { error ->
                Toast.makeText(
                    appContext,
                    error.message ?: "Не удалось скачать файл",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Blocking network and disk work that must run off the main thread. It returns the resolved
     * file name, not the saved URI.
     */
    @Throws(IOException::class)
    internal fun downloadInternal(
        context: Context,
        rawUrl: String,
        suggestedName: String?,
        mime: String?,
    ): String {
        // A null or blank rawUrl becomes an IOException whose message reaches the failure toast.
        val absoluteUrl = absoluteUrl(rawUrl)
            ?: throw IOException("Пустой адрес файла")

        val connection = (URL(absoluteUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "Reader Messenger")
            setRequestProperty("Accept", "*/*")

            // Cookies come from the WebView's CookieManager, so a link that needs the logged-in
            // web session is authorised the same way here.
            val sessionCookie = CookieManager.getInstance().getCookie(absoluteUrl)
            if (!sessionCookie.isNullOrBlank()) {
                setRequestProperty("Cookie", sessionCookie)
            }
        }

        try {
            connection.connect()
            val status = connection.responseCode
            // Any status outside 2xx fails the download; a 404 shows as "HTTP 404" in the toast.
            if (status !in 200..299) {
                throw IOException("Ошибка загрузки: HTTP $status")
            }

            // The caller's MIME type wins, then Content-Type without its parameters, then a
            // generic binary type. For example, "text/plain; charset=utf-8" becomes "text/plain".
            val payloadMime = mime
                ?.takeIf { it.isNotBlank() }
                ?: connection.contentType
                    ?.substringBefore(';')
                    ?.takeIf { it.isNotBlank() }
                ?: "application/octet-stream"

            val fileNameResolved = resolveDownloadFileName(
                connection = connection,
                url = absoluteUrl,
                suggestedName = suggestedName,
                mime = payloadMime,
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(
                    context = context,
                    fileName = fileNameResolved,
                    mime = payloadMime,
                    connection = connection,
                )
            } else {
                saveToLegacyExternalDownloads(
                    context = context,
                    fileName = fileNameResolved,
                    mime = payloadMime,
                    connection = connection,
                )
            }

            return fileNameResolved
        } finally {
            // This disconnects on success and on any exception thrown by either save path.
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun saveToMediaStore(
        context: Context,
        fileName: String,
        mime: String,
        connection: HttpURLConnection,
    ): Uri {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Reader Messenger")
            // A pending entry stays hidden from other apps until IS_PENDING is reset after the
            // copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IOException("Не удалось создать запись в Downloads")

        try {
            // If openOutputStream returns null, nothing is copied and the catch below deletes the
            // empty entry.
            resolver.openOutputStream(uri)?.use { output ->
                connection.inputStream.use { input -> input.copyTo(output) }
            } ?: throw IOException("Не удалось открыть поток записи")

            // Publish the entry once the content is fully written
            val done = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, done, null, null)
            return uri
        } catch (error: Throwable) {
            // Drop the half-written entry before rethrowing
            runCatching { resolver.delete(uri, null, null) }
            // The original error is rethrown so enqueue's failure toast shows its message.
            throw error
        }
    }

    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    private fun saveToLegacyExternalDownloads(
        context: Context,
        fileName: String,
        mime: String,
        connection: HttpURLConnection,
    ): Uri {
        // This is the app's own external files directory, not the public Downloads folder. It is
        // null when external storage is unavailable.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("Недоступен каталог загрузок")
        val targetDir = File(baseDir, "Reader Messenger")
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw IOException("Не удалось создать каталог загрузок")
        }

        // An existing file with the same name is overwritten, because outputStream truncates it.
        val target = File(targetDir, fileName)
        connection.inputStream.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }

        // The scan is asynchronous and has no callback, so the saved file is returned before the
        // scan finishes.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(target.absolutePath),
            arrayOf(mime),
            null,
        )

        return Uri.fromFile(target)
    }

    private fun resolveDownloadFileName(
        connection: HttpURLConnection,
        url: String,
        suggestedName: String?,
        mime: String?,
    ): String {
        // Priority order: the caller's name, then Content-Disposition, then a guess from the URL.
        // Each result goes through sanitizeFileName.
        val fromCaller = suggestedName?.trim()
        if (!fromCaller.isNullOrBlank()) return sanitizeFileName(fromCaller)

        val contentDisposition = connection.getHeaderField("Content-Disposition")
        parseFileNameFromContentDisposition(contentDisposition)
            ?.takeIf { it.isNotBlank() }
            ?.let { return sanitizeFileName(it) }

        // If guessing throws or yields a blank name, a timestamped fallback name is used.
        val guessed = runCatching {
            URLUtil.guessFileName(url, contentDisposition, mime)
        }.getOrNull().orEmpty().trim()
            .ifBlank { "attachment_${System.currentTimeMillis()}" }
        return sanitizeFileName(guessed)
    }

    private fun parseFileNameFromContentDisposition(header: String?): String? {
        val normalized = header?.trim().orEmpty()
        if (normalized.isBlank()) return null

        // Extended form: charset''percent-encoded-name
        val rfc5987 = Regex("filename\\*\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (rfc5987 != null) {
            // For "UTF-8''na%C3%AFve.txt" the part after '' is decoded as UTF-8 whatever charset
            // is declared. A value without '' is decoded whole, and a decoding error returns the
            // raw text.
            val raw = rfc5987.split("''", limit = 2).let { parts ->
                if (parts.size == 2) parts[1] else rfc5987
            }
            return runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }
                .getOrDefault(raw)
        }

        // The quoted form is tried before the bare form, so a name like "a;b.txt" is captured
        // whole instead of being cut at the semicolon.
        val quoted = Regex("filename\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (quoted != null) return quoted

        // Bare form: "filename=report.pdf; size=10" yields "report.pdf". A filename* parameter
        // never reaches here, because the asterisk sits between the word and "=".
        return Regex("filename\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
    }

    internal fun absoluteUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        // Relative links are resolved against the site origin
        val base = (System.getProperty("renvano.server") ?: "https://reader-site.example/").trimEnd('/')
        val path = if (value.startsWith("/")) value else "/$value"
        return base + path
    }

    private fun sanitizeFileName(value: String): String {
        // Separators, reserved characters and control characters become underscores, so "a/b:c"
        // turns into "a_b_c". The result is cut to 120 characters.
        val cleaned = value
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .take(120)
        // A name that is blank after cleaning falls back to a timestamped name, so the return
        // value is never empty.
        return cleaned.ifBlank { "attachment_${System.currentTimeMillis()}" }
    }
}
