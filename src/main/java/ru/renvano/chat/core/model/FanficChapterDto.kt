/*
 * Holds one chapter's fields as an immutable value; only kind_number may be null.
 */
package ru.renvano.chat.core.model

data class FanficChapterDto(
    val id: Long,
    val title: String,
    val chapter_order: Int,
    val kind_slug: String,
    val kind_title: String,
    val kind_label: String,
    val kind_number: Int?,
    val web_url: String,
)
