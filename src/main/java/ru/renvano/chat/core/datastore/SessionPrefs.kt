/*
 * Keeps one string setting in a preferences DataStore named "session_prefs". Writes go through
 * setCsrfToken or clear, and csrfToken re-emits the stored value after each change, as an empty
 * string when it is unset or unreadable.
 */
package ru.renvano.chat.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * This is a top-level delegate, so every SessionPrefs instance shares the same store.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "session_prefs")

class SessionPrefs(private val context: Context) {
    val csrfToken: Flow<String> = context.sessionDataStore.data
        .catch { e ->
            // A failed read is treated as empty preferences; other errors propagate
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { it[Keys.CSRF] ?: "" }

    suspend fun setCsrfToken(token: String) {
        context.sessionDataStore.edit { it[Keys.CSRF] = token }
    }

    suspend fun clear() {
        // This removes every key in the store, not only the token.
        context.sessionDataStore.edit { it.clear() }
    }

    private object Keys {
        val CSRF = stringPreferencesKey("csrf_token")
    }
}
