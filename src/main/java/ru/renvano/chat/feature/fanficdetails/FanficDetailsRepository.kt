/*
 * Fetches fanfic details by id through the API client, throwing an IllegalStateException when the
 * response's ok flag is false.
 */
package ru.renvano.chat.feature.fanficdetails

import ru.renvano.chat.core.model.FanficDetailResponse
import ru.renvano.chat.core.network.ApiClient

class FanficDetailsRepository(private val apiClient: ApiClient) {
  suspend fun load(id: Long): FanficDetailResponse {
    val response = apiClient.api.getFanficDetail(id)
    if (!response.ok) error("Не удалось загрузить фанфик")
    return response
  }
}
