/*
 * Carries one fanfic's full detail: author, cover, ratings, fandom, descriptive text, tags, stats
 * and chapters, plus optional audio, team, cycle, socials and permissions in nested DTOs.
 */
package ru.renvano.chat.core.model

/**
 * Audio and team default to empty lists and cycle, author_socials and perms default to null, so a
 * constructor call may omit them. fandom_id, published_at and updated_at are nullable but must
 * still be passed.
 */
data class FanficDetailDto(
    val id: Long,
    val title: String,
    val author_id: Long,
    val author_name: String,
    val author_avatar: String,
    val author_avatar_url: String,
    val cover_image: String,
    val cover_url: String,
    val rating: String,
    val age_rating: String,
    val age_rating_num: Int,
    val category: String,
    val fandom_id: Long?,
    val fandom_name: String,
    val description: String,
    val dedication: String,
    val notes: String,
    val characters: String,
    val pairings: String,
    val status_value: String,
    val status_text: String,
    val likes_count: Int,
    val published_at: String?,
    val updated_at: String?,
    val tags: List<String>,
    val is_ai: Boolean,
    val ai_mode: String,
    val stats: FanficStatsDto,
    val chapters: List<FanficChapterDto>,
    val audio: List<FanficAudioDto> = emptyList(),
    val team: List<FanficTeamMemberDto> = emptyList(),
    val cycle: FanficCycleDto? = null,
    val author_socials: FanficAuthorSocialsDto? = null,
    val perms: FanficPermsDto? = null,
)
