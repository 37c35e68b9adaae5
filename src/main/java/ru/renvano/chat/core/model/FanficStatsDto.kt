/*
 * Groups three required integer totals for chapters, words and pages, none defaulted.
 */
package ru.renvano.chat.core.model

data class FanficStatsDto(
    val total_chapters: Int,
    val total_words: Int,
    val total_pages: Int
)
