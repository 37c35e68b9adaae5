/*
 * One page of messages from the server, with cursor values for further pages.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * nextBefore is a string cursor and nextAfterId a message id; both may be null.
 */
@JsonClass(generateAdapter = true)
data class MessagesPageResponse(
  val ok: Boolean,
  val items: List<MessageDto>,
  @Json(name = "has_more") val hasMore: Boolean,
  @Json(name = "next_before") val nextBefore: String?,
  @Json(name = "next_after_id") val nextAfterId: Long?,
  val direction: String
)
