/*
 * Holds the catalogue screen's filter inputs, loaded cards and paging state. Text filters are
 * empty strings rather than null, and the defaults for catalogMode, aiFilter and sortMode match
 * the repository's parameter defaults.
 */
package ru.renvano.chat.feature.fanficslist

import ru.renvano.chat.core.model.FanficCardDto

data class FanficsListUiState(
    val query: String = "",
    val fandom: String = "",
    val author: String = "",
    val rating: String = "",
    val category: String = "",
    val tags: String = "",
    val characters: String = "",
    val catalogMode: String = "human",
    val aiFilter: String = "ai",
    val filtersExpanded: Boolean = false,
    val items: List<FanficCardDto> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
    val total: Int = 0,
    val sortMode: String = "published",
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null
)
