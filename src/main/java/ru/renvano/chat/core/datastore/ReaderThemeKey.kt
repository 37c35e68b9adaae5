/*
 * Reader colour themes, persisted by ReaderPrefs under the entry name.
 */
package ru.renvano.chat.core.datastore

enum class ReaderThemeKey {
    DARK,
    PAPER,
    SEPIA,
}
