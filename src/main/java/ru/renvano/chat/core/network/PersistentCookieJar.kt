/*
 * Keeps OkHttp cookies in memory, keyed by name, domain and path, and mirrors them as a JSON list
 * in private shared preferences so they outlive the process. Each cookie is stored with the URL it
 * arrived from, because restoring re-parses the cookie's string form against that URL. Saving and
 * loading first drop expired entries. Saving always rewrites the whole JSON list with a blocking
 * commit, and loading does so only when something was dropped. Every public method locks on the
 * jar instance.
 */
package ru.renvano.chat.core.network

import android.content.Context

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.LinkedHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PersistentCookieJar(
    context: Context,
) : CookieJar {

    private val prefs = context.getSharedPreferences("mf_chat_cookies", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, StoredCookie::class.java)
    private val adapter: JsonAdapter<List<StoredCookie>> = moshi.adapter(listType)

    /**
     * The store and origins maps share the same keys, and persisting skips any cookie whose key
     * has no origin.
     */
    private val store = LinkedHashMap<String, Cookie>()
    private val origins = LinkedHashMap<String, String>()

    init {
        // Loading here means the first request already sees saved cookies, and the rewrite inside
        // also removes stale or unparseable entries from disk.
        restoreFromDisk()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this) {
            val now = System.currentTimeMillis()
            pruneExpiredLocked(now)

            cookies.forEach { cookie ->
                val key = keyOf(cookie)
                // The old entry is removed first, so a cookie sent with a past expiry deletes the
                // stored one instead of being kept, which is how servers clear cookies.
                store.remove(key)
                origins.remove(key)

                if (cookie.expiresAt >= now) {
                    store[key] = cookie
                    origins[key] = url.toString()
                }
            }
            persistLocked()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        synchronized(this) {
            val now = System.currentTimeMillis()
            val changed = pruneExpiredLocked(now)
            val matched = store.values
                .filter { it.expiresAt >= now && it.matches(url) }
            // Writing only when pruning changed something avoids a disk commit on every request.
            if (changed) persistLocked()
            return matched
        }
    }

    fun buildCookieHeader(urlString: String): String? {
        val parsed = urlString.toHttpUrlOrNull() ?: return null
        // The JVM monitor is reentrant, so the nested lock taken by loadForRequest does not
        // deadlock.
        synchronized(this) {
            val cookieHeader = loadForRequest(parsed)
                .joinToString(separator = "; ") { cookie -> "${cookie.name}=${cookie.value}" }
            // No matching cookies gives an empty string, which is turned into null so the caller
            // can omit the header.
            return cookieHeader.takeIf { it.isNotBlank() }
        }
    }

    fun clear() {
        synchronized(this) {
            store.clear()
            origins.clear()
            prefs.edit().remove(KEY_COOKIES).commit()
        }
    }

    private fun restoreFromDisk() {
        synchronized(this) {
            val raw = prefs.getString(KEY_COOKIES, null).orEmpty()
            if (raw.isBlank()) return

            // Malformed JSON yields an empty list, and the rewrite below then replaces the stored
            // value with an empty list.
            val persisted = runCatching { adapter.fromJson(raw).orEmpty() }.getOrDefault(emptyList())
            val now = System.currentTimeMillis()
            persisted.forEach { item ->
                if (item.expiresAt < now) return@forEach
                val parsed = item.url.toHttpUrlOrNull() ?: return@forEach
                val cookie = runCatching { Cookie.parse(parsed, item.raw) }.getOrNull() ?: return@forEach
                // The parsed cookie's own expiry is checked again after the cheap check on the
                // stored number.
                if (cookie.expiresAt < now) return@forEach
                val key = keyOf(cookie)
                store[key] = cookie
                origins[key] = item.url
            }
            persistLocked()
        }
    }

    private fun pruneExpiredLocked(now: Long): Boolean {
        // Keys are copied to a list before any removal from the maps.
        val expiredKeys = store
            .filterValues { it.expiresAt < now }
            .keys
            .toList()

        if (expiredKeys.isEmpty()) return false
        expiredKeys.forEach { key ->
            store.remove(key)
            origins.remove(key)
        }
        return true
    }

    private fun persistLocked() {
        val payload = mutableListOf<StoredCookie>()
        store.forEach { (key, cookie) ->
            val origin = origins[key] ?: return@forEach
            payload += StoredCookie(
                key = key,
                url = origin,
                raw = cookie.toString(),
                expiresAt = cookie.expiresAt,
            )
        }
        prefs.edit().putString(KEY_COOKIES, adapter.toJson(payload)).commit()
    }

    /**
     * For example, cookie sid on domain a.test with path / gives "sid|a.test|/", so the same name
     * on another path is a separate entry.
     */
    private fun keyOf(cookie: Cookie): String = "${cookie.name}|${cookie.domain}|${cookie.path}"

    /**
     * This is the on-disk shape of one cookie, where raw is the cookie's string form and url is
     * its origin, used for re-parsing.
     */
    @JsonClass(generateAdapter = true)
    data class StoredCookie(
        val key: String,
        val url: String,
        val raw: String,
        val expiresAt: Long,
    )

    private companion object {
        const val KEY_COOKIES = "cookies_v1"
    }
}
