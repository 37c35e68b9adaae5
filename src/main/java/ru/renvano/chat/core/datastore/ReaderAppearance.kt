/*
 * Holds the reader's display settings, and each field's default applies when no value is given.
 */
package ru.renvano.chat.core.datastore

data class ReaderAppearance(
    val fontSizeSp: Int = 21,
    val lineHeight: Float = 1.82f,
    val sidePaddingDp: Int = 20,
    val maxWidthDp: Int = 760,
    val theme: ReaderThemeKey = ReaderThemeKey.DARK,
    val fullscreenEnabled: Boolean = false,
)
