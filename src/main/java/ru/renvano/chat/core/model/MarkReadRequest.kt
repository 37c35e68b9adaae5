/*
 * Request body naming the message up to which a chat counts as read.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MarkReadRequest(
    @Json(name = "messageId") val messageId: Long? = null
)
