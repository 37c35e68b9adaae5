/*
 * Pairs a numeric id with a username; both are required and non-null.
 */
package ru.renvano.chat.core.model

data class FanficChapterAuthorDto(
    val id: Long,
    val username: String
)
