/*
 * Holds the one immutable snapshot the auth screen renders: progress, session user, error text,
 * current stage and email-verification details.
 */
package ru.renvano.chat.feature.auth

import ru.renvano.chat.core.model.SessionUser

data class AuthUiState(
    val loading: Boolean = false,
    val authenticated: Boolean = false,
    val user: SessionUser? = null,
    val error: String? = null,
    val stage: AuthStage = AuthStage.Login,
    val emailHint: String = "",
    val emailMissing: Boolean = false,
    val codeSent: Boolean = false,
)
