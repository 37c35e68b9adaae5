/*
 * Holds one audio file's metadata; every field is required, with snake_case keys.
 */
package ru.renvano.chat.core.model

data class FanficAudioDto(
    val id: Long,
    val title: String,
    val url: String,
    val absolute_url: String,
    val mime_type: String,
    val file_size: Long
)
