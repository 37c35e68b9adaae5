/*
 * Loads one page of the fanfic catalogue from the server API, first normalising the caller's mode
 * and filter values, and rejects any response whose ok flag is false.
 */
package ru.renvano.chat.feature.fanficslist

import ru.renvano.chat.core.model.FanficsListResponse
import ru.renvano.chat.core.network.ApiClient

class FanficsListRepository(
    private val apiClient: ApiClient
) {
    /**
     * Throws IllegalStateException with the given message when the response has ok false, so
     * callers see a failure instead of an unusable page.
     */
    suspend fun loadFanfics(
        page: Int = 1,
        query: String = "",
        sort: String = "published",
        fandom: String? = null,
        author: String? = null,
        rating: String? = null,
        category: String? = null,
        tags: String? = null,
        characters: String? = null,
        catalogMode: String = "human",
        aiFilter: String = "ai"
    ): FanficsListResponse {
        // Any value other than exactly "ai", such as "AI" or blank, becomes "human".
        val safeCatalogMode = if (catalogMode == "ai") "ai" else "human"
        // An unknown filter, for example "all", falls back to "ai".
        val safeAiFilter = when (aiFilter) {
            "generated", "edited", "ai" -> aiFilter
            else -> "ai"
        }
        // In AI mode the ai parameter carries the filter, e.g. "edited". Blank text
        // filters are sent as null.
        return apiClient.api.getFanfics(
            page = page,
            q = query.trim().ifBlank { null },
            sort = sort,
            fandom = fandom?.takeIf { it.isNotBlank() },
            author = author?.takeIf { it.isNotBlank() },
            rating = rating?.takeIf { it.isNotBlank() },
            category = category?.takeIf { it.isNotBlank() },
            tags = tags?.takeIf { it.isNotBlank() },
            characters = characters?.takeIf { it.isNotBlank() },
            ai = if (safeCatalogMode == "ai") safeAiFilter else "human"
        ).also { response ->
            check(response.ok) { "Сервер вернул пустой или некорректный ответ" }
        }
    }
}
