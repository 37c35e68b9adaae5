/*
 * Fetches one chapter of a fanfic from the API and returns the response only when it is marked ok
 * and carries the fanfic, chapter and navigation; otherwise it throws an IllegalStateException.
 */
package ru.renvano.chat.feature.fanficreader

import ru.renvano.chat.core.model.FanficChapterResponse
import ru.renvano.chat.core.network.ApiClient

class FanficReaderRepository(
    private val apiClient: ApiClient
) {
    suspend fun load(fanficId: Long, chapterId: Long): FanficChapterResponse {
        val response = apiClient.api.getFanficChapter(
            fanficId = fanficId,
            chapterId = chapterId
        )

        if (response.ok && response.fanfic != null && response.chapter != null && response.navigation != null) {
            return response
        }

        // The server message wins over the error code, and unknown codes get a generic text.
        val error = response.message ?: when (response.error) {
            "not_found" -> "Глава не найдена"
            "age_restricted" -> "Глава недоступна без авторизации"
            else -> "Не удалось загрузить главу"
        }

        throw IllegalStateException(error)
    }
}
