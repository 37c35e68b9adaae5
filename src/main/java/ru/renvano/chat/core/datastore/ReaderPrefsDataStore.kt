/*
 * Declares the single Preferences DataStore, named reader_prefs, that ReaderPrefs uses.
 */
package ru.renvano.chat.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.readerPrefsDataStore by preferencesDataStore(name = "reader_prefs")
