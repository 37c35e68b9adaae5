/*
 * Holds the prev, next and all entries; they default to null and an empty list.
 */
package ru.renvano.chat.core.model

data class FanficChapterNavigationDto(
    val prev: FanficChapterNavItemDto? = null,
    val next: FanficChapterNavItemDto? = null,
    val all: List<FanficChapterNavItemDto> = emptyList(),
)
