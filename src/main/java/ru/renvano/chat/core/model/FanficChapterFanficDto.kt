/*
 * Describes a chapter's fanfic and its author; both rating fields default to null.
 */
package ru.renvano.chat.core.model

data class FanficChapterFanficDto(
    val id: Long,
    val title: String,
    val rating: String? = null,
    val age_rating: String? = null,
    val author: FanficChapterAuthorDto,
)
