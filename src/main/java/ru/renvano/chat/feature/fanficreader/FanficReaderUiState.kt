/*
 * Holds what the reader screen shows: loading marks a first load with nothing shown, switching a
 * load that keeps the current chapter visible, and error the last failure text.
 */
package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.model.FanficChapterFanficDto
import ru.renvano.chat.core.model.FanficChapterNavigationDto
import ru.renvano.chat.core.model.FanficReaderChapterDto

data class FanficReaderUiState(
    val loading: Boolean = false,
    val switching: Boolean = false,
    val fanfic: FanficChapterFanficDto? = null,
    val chapter: FanficReaderChapterDto? = null,
    val navigation: FanficChapterNavigationDto? = null,
    val error: String? = null
)
