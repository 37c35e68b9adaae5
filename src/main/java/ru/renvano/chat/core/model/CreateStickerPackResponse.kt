package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

// ===== Ответ на создание набора стикеров =====
@JsonClass(generateAdapter = true)
data class CreateStickerPackResponse(
    val ok: Boolean,
    val pack: StickerPackDto? = null,
    val error: String? = null
)
