/*
 * Holds one page of fanfic cards, with paging counts and the sort mode used.
 */
package ru.renvano.chat.core.model

data class FanficsListResponse(
    val ok: Boolean,
    val page: Int,
    val pages: Int,
    val total: Int,
    val perPage: Int,
    val sortMode: String,
    val items: List<FanficCardDto>
)
