/*
 * Moshi-decoded sticker record: id, pack_id and file_url must be present, while hint, dimensions,
 * mime and byte size default to null when absent.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StickerItemDto(
    val id: Long,
    @Json(name = "pack_id") val packId: Long,
    @Json(name = "file_url") val fileUrl: String,
    @Json(name = "emoji_hint") val emojiHint: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val mime: String? = null,
    val bytes: Long? = null
)
