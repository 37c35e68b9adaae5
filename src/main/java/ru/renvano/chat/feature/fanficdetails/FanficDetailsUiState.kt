/*
 * Details screen snapshot: loading flag, loaded item, or error message.
 */
package ru.renvano.chat.feature.fanficdetails

import ru.renvano.chat.core.model.FanficDetailDto

data class FanficDetailsUiState(
  val loading: Boolean = false,
  val item: FanficDetailDto? = null,
  val error: String? = null
)
