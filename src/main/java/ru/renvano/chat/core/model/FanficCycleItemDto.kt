/*
 * One entry in a cycle, with ids, position and title, plus an optional link, cover, role and
 * relation labels.
 */
package ru.renvano.chat.core.model

/**
 * When the constructor omits them, slug and cover_image default to empty strings, other optional
 * fields to null, and is_current to false.
 */
data class FanficCycleItemDto(
    val item_id: Long,
    val fanfic_id: Long,
    val position: Int,
    val title: String,
    val slug: String = "",
    val href: String? = null,
    val cover_image: String = "",
    val role_slug: String? = null,
    val role_title: String? = null,
    val relation_slug: String? = null,
    val relation_title: String? = null,
    val relation_note: String? = null,
    val is_current: Boolean = false
)
