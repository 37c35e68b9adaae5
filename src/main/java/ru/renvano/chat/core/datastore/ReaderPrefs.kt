/*
 * Stores reader display settings and each fanfic's last reading position in the reader_prefs
 * Preferences DataStore. The two flows turn stored values into ReaderAppearance and
 * ReaderLastLocation, filling in defaults and clamping to fixed ranges. The two suspend functions
 * write values back with the same clamps, so out-of-range values are never persisted. Position
 * keys embed the fanfic id, so each fanfic keeps its own chapter and progress.
 */
package ru.renvano.chat.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ReaderPrefs(private val context: Context) {
    fun appearanceFlow(): Flow<ReaderAppearance> {
        return context.readerPrefsDataStore.data.map { prefs ->
            val fontSize = (prefs[FONT_SIZE_KEY] ?: 21).coerceIn(16, 30)
            val lineHeight = (prefs[LINE_HEIGHT_KEY] ?: 1.82f).coerceIn(1.35f, 2.30f)
            val sidePadding = (prefs[SIDE_PADDING_KEY] ?: 20).coerceIn(8, 40)
            val maxWidth = (prefs[MAX_WIDTH_KEY] ?: 760).coerceIn(420, 1080)
            val themeName = prefs[THEME_KEY]
            // An absent or unrecognised theme name falls back to DARK.
            val theme = ReaderThemeKey.entries.firstOrNull { it.name == themeName } ?: ReaderThemeKey.DARK
            val fullscreen = prefs[FULLSCREEN_KEY] ?: false
            ReaderAppearance(fontSize, lineHeight, sidePadding, maxWidth, theme, fullscreen)
        }
    }

    suspend fun saveAppearance(value: ReaderAppearance) {
        context.readerPrefsDataStore.edit { prefs ->
            prefs[FONT_SIZE_KEY] = value.fontSizeSp.coerceIn(16, 30)
            prefs[LINE_HEIGHT_KEY] = value.lineHeight.coerceIn(1.35f, 2.30f)
            prefs[SIDE_PADDING_KEY] = value.sidePaddingDp.coerceIn(8, 40)
            prefs[MAX_WIDTH_KEY] = value.maxWidthDp.coerceIn(420, 1080)
            // The theme is stored by enum name, so renaming an entry makes older saved themes read
            // back as DARK.
            prefs[THEME_KEY] = value.theme.name
            prefs[FULLSCREEN_KEY] = value.fullscreenEnabled
        }
    }

    fun lastLocationFlow(fanficId: Long): Flow<ReaderLastLocation> {
        return context.readerPrefsDataStore.data.map { prefs ->
            ReaderLastLocation(
                chapterId = prefs[lastChapterKey(fanficId)],
                progress = (prefs[lastProgressKey(fanficId)] ?: 0f).coerceIn(0f, 1f),
            )
        }
    }

    suspend fun saveLastLocation(fanficId: Long, chapterId: Long, progress: Float) {
        // Chapter and progress are written in one edit, so readers see them change together.
        context.readerPrefsDataStore.edit { prefs ->
            prefs[lastChapterKey(fanficId)] = chapterId
            prefs[lastProgressKey(fanficId)] = progress.coerceIn(0f, 1f)
        }
    }

    /**
     * For fanfic 7 the key is "reader_last_chapter_7".
     */
    private fun lastChapterKey(fanficId: Long) = longPreferencesKey("reader_last_chapter_$fanficId")

    private fun lastProgressKey(fanficId: Long) = floatPreferencesKey("reader_last_progress_$fanficId")

    private companion object {
        val FONT_SIZE_KEY = intPreferencesKey("reader_font_size_sp")
        val LINE_HEIGHT_KEY = floatPreferencesKey("reader_line_height")
        val SIDE_PADDING_KEY = intPreferencesKey("reader_side_padding_dp")
        val MAX_WIDTH_KEY = intPreferencesKey("reader_max_width_dp")
        val THEME_KEY = stringPreferencesKey("reader_theme")
        val FULLSCREEN_KEY = booleanPreferencesKey("reader_fullscreen_enabled")
    }
}
