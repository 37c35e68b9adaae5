/*
 * Reply describing the current session: whether it is authenticated, its user and its CSRF token.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
    val ok: Boolean,
    val authenticated: Boolean,
    val user: SessionUser?,
    val csrfToken: String? = null
)
