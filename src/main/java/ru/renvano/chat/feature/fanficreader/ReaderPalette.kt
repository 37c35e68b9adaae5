package ru.renvano.chat.feature.fanficreader

/**
 * Private to this file, so only code in this file can build one.
 */
private data class ReaderPalette(
    val background: String,
    val surface: String,
    val text: String,
    val muted: String,
    val accent: String,
    val border: String,
    val selection: String,
    val selectionText: String
)
