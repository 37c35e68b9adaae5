/*
 * Upload reply: ok flag, with item and error each null unless sent.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UploadStickerItemResponse(
    val ok: Boolean,
    val item: StickerItemDto? = null,
    val error: String? = null
)
