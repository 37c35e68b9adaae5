/*
 * Moshi-parsed reply to an upload-token request. Every field has a default, so a missing JSON key
 * leaves it null, false or empty instead of failing the parse.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen builds this adapter at compile time. The reflective Kotlin factory in ApiClient
 * covers classes without one.
 */
@JsonClass(generateAdapter = true)
data class UploadTokenResponse(
    val ok: Boolean = false,

    @Json(name = "upload_token") val uploadToken: String? = null,
    val path: String? = null,
    val kind: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    @Json(name = "original_name") val originalNameRaw: String? = null,
    val originalName: String? = null,
    @Json(name = "expires_at") val expiresAt: Long? = null,

    val count: Int? = null,
    val items: List<UploadTokenItemDto> = emptyList(),

    val error: String? = null
)
