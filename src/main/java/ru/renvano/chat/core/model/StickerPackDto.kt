/*
 * A titled sticker pack; absent owner_user_id becomes null and absent items an empty list.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StickerPackDto(
    val id: Long,
    val title: String,
    @Json(name = "owner_user_id") val ownerUserId: Long? = null,
    val items: List<StickerItemDto> = emptyList()
)
