/*
 * Carries one chapter for the reader: only id is required, and every other field has a default, so
 * a partial record can still be built.
 */
package ru.renvano.chat.core.model

/**
 * Title, content and both notes default to empty strings rather than null, so they can be shown
 * without null checks; every kind_ field is nullable.
 */
data class FanficReaderChapterDto(
    val id: Long,
    val title: String = "",
    val content: String = "",
    val chapter_order: Int? = null,

    val slug: String? = null,
    val excerpt: String? = null,

    val note_before: String = "",
    val note_after: String = "",

    val published_at: String? = null,
    val updated_at: String? = null,

    val kind_slug: String? = null,
    val kind_title: String? = null,
    val kind_icon: String? = null,
    val kind_use_number: Int? = null,
    val kind_show_number: Int? = null,
    val kind_num: Int? = null,
    val kind_head: String? = null,
    val kind_head_icon: String? = null
)
