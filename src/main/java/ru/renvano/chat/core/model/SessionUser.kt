/*
 * A user record decoded by Moshi; is_patron arrives as an Int, not a Boolean, and defaults to 0
 * when absent.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionUser(
  val id: Long,
  val username: String,
  val avatar: String? = null,
  val role: String,
  @Json(name = "is_patron") val isPatron: Int = 0
)
