/*
 * Pack-list reply; omitted locked reads false, omitted packs an empty list.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StickerPacksResponse(
    val ok: Boolean,
    val locked: Boolean = false,
    val packs: List<StickerPackDto> = emptyList()
)
