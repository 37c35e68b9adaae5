/*
 * Holds optional social links for an author, one nullable string per site, each defaulting to
 * null.
 */
package ru.renvano.chat.core.model

data class FanficAuthorSocialsDto(
    val telegram: String? = null,
    val boosty: String? = null,
    val vk: String? = null,
    val pinterest: String? = null,
    val author_today: String? = null,
    val max: String? = null,
    val fanfix: String? = null,
    val ficbook: String? = null
)
