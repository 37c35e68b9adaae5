/*
 * Enumerates three auth stages; the constants carry no data and their ordinals follow declaration
 * order.
 */
package ru.renvano.chat.feature.auth

enum class AuthStage {
    Login,
    TwoFa,
    VerifyEmail,
}
