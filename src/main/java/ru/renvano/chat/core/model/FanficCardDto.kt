/*
 * Carries one fanfic's card summary: author, cover, preview, tags, status, likes and size counts.
 */
package ru.renvano.chat.core.model

/**
 * All twenty fields are required: none is nullable or has a default.
 */
data class FanficCardDto(
    val id: Long,
    val title: String,
    val author_id: Long,
    val author_name: String,
    val rating: String,
    val category: String,
    val cover_image: String,
    val cover_url: String,
    val description_preview: String,
    val fandom_name: String,
    val tags: List<String>,
    val status_value: String,
    val status_text: String,
    val likes_count: Int,
    val size_chapters: Int,
    val size_pages: Int,
    val size_words: Int,
    val size_line: String,
    val is_ai: Boolean,
    val ai_mode: String
)
