/*
 * Describes the server's reply to a login attempt: the session user, the CSRF token, and flags for
 * any further step such as two-factor or verification.
 */
package ru.renvano.chat.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so Moshi's generated adapter accepts replies that leave keys out. The
 * step flags are nullable rather than false, so an absent flag stays distinct from an explicit
 * false.
 */
@JsonClass(generateAdapter = true)
data class LoginResponse(
    val ok: Boolean = false,
    val authenticated: Boolean = false,
    val user: SessionUser? = null,
    val csrfToken: String? = null,
    val error: String? = null,
    val message: String? = null,
    @Json(name = "twofa_required") val twoFaRequired: Boolean? = null,
    @Json(name = "verify_required") val verifyRequired: Boolean? = null,
    @Json(name = "email_hint") val emailHint: String? = null,
    @Json(name = "email_missing") val emailMissing: Boolean? = null,
    @Json(name = "code_sent") val codeSent: Boolean? = null,
    @Json(name = "can_change_email") val canChangeEmail: Boolean? = null
)
