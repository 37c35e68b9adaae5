/*
 * Success wraps a value, and Error, typed as Nothing, fits any AppResult, with every field
 * optional.
 */
package ru.renvano.chat.core.common

sealed interface AppResult<out T> {
    data class Success<out T>(val value: T) : AppResult<T>

    data class Error(
        val code: String? = null,
        val message: String? = null,
        val throwable: Throwable? = null,
    ) : AppResult<Nothing>
}
