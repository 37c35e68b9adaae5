package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.datastore.ReaderThemeKey

/**
 * Colours of one reader theme as CSS colour strings.
 */
internal data class ReaderPalette(
    val background: String,
    val surface: String,
    val text: String,
    val muted: String,
    val accent: String,
    val border: String,
    val selection: String,
    val selectionText: String
)

/**
 * The palette of a reader theme: DARK is light text on near black, PAPER dark text on off-white,
 * SEPIA brown text on warm beige.
 */
internal fun ReaderThemeKey.palette(): ReaderPalette = when (this) {
    ReaderThemeKey.DARK -> ReaderPalette(
        background = "#121417",
        surface = "#1B1F24",
        text = "#E4E6EB",
        muted = "#9AA3AE",
        accent = "#7C9CFF",
        border = "#2C323A",
        selection = "#3E63DD",
        selectionText = "#FFFFFF"
    )
    ReaderThemeKey.PAPER -> ReaderPalette(
        background = "#FBFAF7",
        surface = "#FFFFFF",
        text = "#1F2328",
        muted = "#5C6370",
        accent = "#3E63DD",
        border = "#E3E0D8",
        selection = "#C9D6FF",
        selectionText = "#111111"
    )
    ReaderThemeKey.SEPIA -> ReaderPalette(
        background = "#F4ECD8",
        surface = "#EFE4C8",
        text = "#5B4636",
        muted = "#7D6650",
        accent = "#9C5B2E",
        border = "#D9C8A5",
        selection = "#E0C89A",
        selectionText = "#3B2A1D"
    )
}
