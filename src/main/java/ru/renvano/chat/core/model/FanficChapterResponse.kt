/*
 * Chapter response with an ok flag, optional fanfic, chapter and navigation objects, and optional
 * message and error text.
 */
package ru.renvano.chat.core.model

data class FanficChapterResponse(
    val ok: Boolean,
    val fanfic: FanficChapterFanficDto? = null,
    val chapter: FanficReaderChapterDto? = null,
    val navigation: FanficChapterNavigationDto? = null,
    val message: String? = null,
    val error: String? = null
)
