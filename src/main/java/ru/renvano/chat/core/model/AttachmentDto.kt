/*
 * Holds one message attachment parsed by Moshi; only kind and url lack a null default.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both original_name and originalName keys are read, each into its own field.
 */
@JsonClass(generateAdapter = true)
data class AttachmentDto(
    val id: Long? = null,
    @Json(name = "message_id") val messageId: Long? = null,
    val kind: String,
    val url: String,
    val mime: String? = null,
    val size: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val original_name: String? = null,
    val originalName: String? = null
)
