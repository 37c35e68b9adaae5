/*
 * Describes one team member; note and the chapters_from–chapters_to range are optional and default
 * to null.
 */
package ru.renvano.chat.core.model

data class FanficTeamMemberDto(
    val user_id: Long,
    val username: String,
    val avatar: String,
    val avatar_url: String,
    val role: String,
    val note: String? = null,
    val chapters_from: Int? = null,
    val chapters_to: Int? = null
)
