/*
 * Saves reader appearance settings through ReaderPrefs and suspends until that save call returns.
 */
package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.datastore.ReaderAppearance
import ru.renvano.chat.core.datastore.ReaderPrefs

internal suspend fun saveReaderAppearance(
    prefs: ReaderPrefs,
    appearance: ReaderAppearance,
) {
    prefs.saveAppearance(appearance)
}
