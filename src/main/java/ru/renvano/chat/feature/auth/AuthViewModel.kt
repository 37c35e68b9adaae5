/*
 * Drives sign-in by calling AuthRepository in viewModelScope coroutines and publishing each
 * outcome as a new AuthUiState through one StateFlow. Every action first sets loading and clears
 * error, then maps AppResult.Success or Error onto a copy of the current state. login, submit2fa
 * and verifyEmail share applyAuthResponse, which picks the next stage from the LoginResponse
 * flags. bootstrap reads the current session, and logout resets the state and then calls bootstrap
 * again.
 */
package ru.renvano.chat.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.renvano.chat.core.common.AppResult
import ru.renvano.chat.core.model.LoginResponse
import ru.renvano.chat.core.model.MeResponse

class AuthViewModel(
    private val repository: AuthRepository,
) : ViewModel() {
    /**
     * Starts with loading = true so the screen shows progress before any request runs; only a
     * finished action, such as bootstrap, clears it.
     */
    private val _state = MutableStateFlow(AuthUiState(loading = true))
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun bootstrap() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = repository.bootstrap()) {
                is AppResult.Success -> {
                    val me: MeResponse = result.value
                    // Success takes authenticated and user straight from MeResponse, so a
                    // signed-out session gives authenticated = false with no error; stage is
                    // forced back to Login.
                    _state.value = _state.value.copy(
                        loading = false,
                        authenticated = me.authenticated,
                        user = me.user,
                        stage = AuthStage.Login,
                    )
                }
                is AppResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    authenticated = false,
                    error = result.message ?: "Ошибка загрузки",
                )
            }
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = repository.login(username, password)) {
                is AppResult.Success -> applyAuthResponse(result.value)
                is AppResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    error = result.message ?: "Ошибка входа",
                )
            }
        }
    }

    fun submit2fa(code: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = repository.submit2fa(code)) {
                is AppResult.Success -> applyAuthResponse(result.value)
                is AppResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    error = result.message ?: "Ошибка 2FA",
                )
            }
        }
    }

    fun sendVerifyCode(email: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = repository.sendVerifyCode(email)) {
                is AppResult.Success -> {
                    val response = result.value
                    // Requesting a code always moves to the VerifyEmail stage, even when the
                    // request fails but the server still answers.
                    _state.value = _state.value.copy(
                        loading = false,
                        stage = AuthStage.VerifyEmail,
                        emailHint = response.emailHint ?: "",
                        emailMissing = response.emailMissing == true,
                        codeSent = response.codeSent == true || response.ok,
                        error = response.message ?: response.error,
                    )
                }
                is AppResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    error = result.message ?: "Не удалось отправить код",
                )
            }
        }
    }

    fun verifyEmail(code: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = repository.verifyEmail(code)) {
                is AppResult.Success -> applyAuthResponse(result.value)
                is AppResult.Error -> _state.value = _state.value.copy(
                    loading = false,
                    error = result.message ?: "Ошибка подтверждения",
                )
            }
        }
    }

    /**
     * Back to the signed-out Login stage; bootstrap then fetches a fresh CSRF token for the next
     * sign-in.
     */
    fun logout() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            repository.logout()
            // A fresh AuthUiState drops user, stage and the email fields, and leaves loading false
            // until bootstrap's own coroutine sets it again.
            _state.value = AuthUiState()
            bootstrap()
        }
    }

    private fun applyAuthResponse(response: LoginResponse) {
        when {
            // Sign-in counts only when ok, authenticated and a non-null user all hold; for
            // example, ok with a null user falls through to the 2FA and verify checks.
            response.ok && response.authenticated && response.user != null -> {
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = true,
                    user = response.user,
                    error = null,
                    stage = AuthStage.Login,
                )
            }
            // 2FA is checked before email verification, so a response with both flags true lands
            // on TwoFa; emailMissing and codeSent keep their earlier values here.
            response.twoFaRequired == true -> {
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = false,
                    stage = AuthStage.TwoFa,
                    emailHint = response.emailHint ?: "",
                    error = null,
                )
            }
            response.verifyRequired == true -> {
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = false,
                    stage = AuthStage.VerifyEmail,
                    emailHint = response.emailHint ?: "",
                    emailMissing = response.emailMissing == true,
                    codeSent = response.codeSent == true,
                    error = null,
                )
            }
            else -> {
                // This branch leaves stage unchanged, so a rejected 2FA or email code keeps the
                // user on that same stage with the error shown.
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = false,
                    error = response.message ?: response.error ?: "Ошибка входа",
                )
            }
        }
    }
}
