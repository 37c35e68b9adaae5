/*
 * Wraps the auth endpoints of ApiClient in AppResult values and stores the CSRF token in
 * SessionPrefs whenever a response carries one. The login, 2FA, send-code and verify calls all
 * pass their Retrofit Response through unwrapAuthResponse, which turns both success and HTTP error
 * bodies into a LoginResponse. So an HTTP failure arrives as Success with ok=false, and only a
 * thrown exception becomes AppResult.Error. Logout clears the cookie jar and stored prefs after
 * the server call, whatever its outcome.
 */
package ru.renvano.chat.feature.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Response
import ru.renvano.chat.core.common.AppResult
import ru.renvano.chat.core.datastore.SessionPrefs
import ru.renvano.chat.core.model.LoginResponse
import ru.renvano.chat.core.model.MeResponse
import ru.renvano.chat.core.network.ApiClient

class AuthRepository(
    private val apiClient: ApiClient,
    private val sessionPrefs: SessionPrefs,
) {
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Built once per repository and used only to parse error bodies in unwrapAuthResponse.
     */
    private val loginAdapter: JsonAdapter<LoginResponse> = moshi.adapter(LoginResponse::class.java)

    suspend fun bootstrap(): AppResult<MeResponse> {
        return runCatching {
            val me = apiClient.api.me()
            // A response without a token leaves the previously stored token in place.
            me.csrfToken?.let { sessionPrefs.setCsrfToken(it) }
            me
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Error(message = it.message ?: "Ошибка загрузки", throwable = it) }
        )
    }

    suspend fun login(username: String, password: String): AppResult<LoginResponse> {
        return runCatching {
            val response = apiClient.api.login(username = username, password = password)
            // unwrapAuthResponse only returns Success, so the onSuccess branch passes it through
            // unchanged; Error comes only from an exception thrown by the call or while reading
            // the body.
            unwrapAuthResponse(response)
        }.fold(
            onSuccess = { it },
            onFailure = { AppResult.Error(message = it.message ?: "Ошибка входа", throwable = it) }
        )
    }

    suspend fun submit2fa(code: String): AppResult<LoginResponse> {
        return runCatching {
            val response = apiClient.api.login2fa(code = code)
            unwrapAuthResponse(response)
        }.fold(
            onSuccess = { it },
            onFailure = { AppResult.Error(message = it.message ?: "Ошибка 2FA", throwable = it) }
        )
    }

    suspend fun sendVerifyCode(email: String): AppResult<LoginResponse> {
        return runCatching {
            val response = apiClient.api.sendVerifyCode(email = email)
            unwrapAuthResponse(response)
        }.fold(
            onSuccess = { it },
            onFailure = { AppResult.Error(message = it.message ?: "Не удалось отправить код", throwable = it) }
        )
    }

    suspend fun verifyEmail(code: String): AppResult<LoginResponse> {
        return runCatching {
            val response = apiClient.api.verifyEmail(code = code)
            unwrapAuthResponse(response)
        }.fold(
            onSuccess = { it },
            onFailure = { AppResult.Error(message = it.message ?: "Ошибка подтверждения", throwable = it) }
        )
    }

    /**
     * A failed server call still signs out here: the cookies and the stored token are dropped
     * either way.
     */
    suspend fun logout() {
        runCatching { apiClient.api.logout() }
        apiClient.cookieJar.clear()
        sessionPrefs.clear()
    }

    private suspend fun unwrapAuthResponse(response: Response<LoginResponse>): AppResult<LoginResponse> {
        // Retrofit gives a null body for non-2xx codes, so the parsed error body is the next
        // fallback.
        val successBody = response.body()
        // An unparseable error body is ignored and falls back to a synthetic HTTP error response
        val parsedErrorBody = response.errorBody()?.string()
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { loginAdapter.fromJson(it) }.getOrNull() }

        // Example: a 401 with a blank error body yields ok=false, error "http_401" and message
        // "HTTP 401".
        val result = successBody ?: parsedErrorBody ?: LoginResponse(
            ok = false,
            error = "http_${response.code()}",
            message = "HTTP ${response.code()}",
        )

        // The token is saved from parsed error bodies too, not only from successful ones.
        result.csrfToken?.let { sessionPrefs.setCsrfToken(it) }
        return AppResult.Success(result)
    }
}
