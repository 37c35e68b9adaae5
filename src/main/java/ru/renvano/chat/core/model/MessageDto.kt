/*
 * Describes one chat message decoded from JSON by Moshi: the sender, optional text or sticker, a
 * flat copy of the replied-to message's fields, timestamps kept as strings, attachments, reactions
 * and a client nonce.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageDto(
  val id: Long,
  @Json(name = "chat_id") val chatId: Long,
  @Json(name = "user_id") val userId: Long,
  val username: String,
  val avatar: String? = null,

  val content: String? = null,
  @Json(name = "sticker_item_id") val stickerItemId: Long? = null,
  @Json(name = "sticker_url") val stickerUrl: String? = null,

  @Json(name = "reply_to_id") val replyToId: Long? = null,
  @Json(name = "reply_username") val replyUsername: String? = null,
  @Json(name = "reply_content") val replyContent: String? = null,
  @Json(name = "reply_sticker_item_id") val replyStickerItemId: Long? = null,
  @Json(name = "reply_sticker_url") val replyStickerUrl: String? = null,

  @Json(name = "created_at") val createdAt: String?,
  @Json(name = "edited_at") val editedAt: String? = null,

  val attachments: List<AttachmentDto> = emptyList(),
  val reactions: List<ReactionDto> = emptyList(),

  @Json(name = "client_nonce") val clientNonce: String? = null
)
