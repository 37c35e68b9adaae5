/*
 * Per-file upload token entry in which every field is optional, so any subset of keys decodes.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The snake_case original_name and camel-case originalName keys fill separate properties, so a
 * caller may need to check both.
 */
@JsonClass(generateAdapter = true)
data class UploadTokenItemDto(
    @Json(name = "upload_token") val uploadToken: String? = null,
    val path: String? = null,

    val kind: String? = null,
    val mime: String? = null,
    val size: Long? = null,

    @Json(name = "original_name") val originalNameRaw: String? = null,
    val originalName: String? = null,

    @Json(name = "expires_at") val expiresAt: Long? = null,
    val error: String? = null
)
