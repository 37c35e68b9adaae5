/*
 * One navigation entry in which only id is required; title defaults to an empty string and every
 * other field defaults to null.
 */
package ru.renvano.chat.core.model

data class FanficChapterNavItemDto(
    val id: Long,
    val chapter_order: Int? = null,
    val title: String = "",
    val kind_slug: String? = null,
    val kind_title: String? = null,
    val kind_icon: String? = null,
    val kind_use_number: Int? = null,
    val kind_show_number: Int? = null,
    val kind_num: Int? = null,
    val kind_head: String? = null,
    val kind_head_icon: String? = null,
)
