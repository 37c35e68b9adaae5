/*
 * One emoji reaction with its counts; reacted may be absent, defaulting to null.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReactionDto(
  val emoji: String,
  val c: Int,
  val count: Int,
  val reacted: Boolean? = null
)
