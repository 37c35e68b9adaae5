/*
 * Maps a chapter loading failure to reader text: fixed wording for HTTP 403 and 404, the code for
 * other HTTP errors, else the message or a default.
 */
package ru.renvano.chat.feature.fanficreader

import retrofit2.HttpException

internal fun Throwable.toUserMessage(): String {
    return when (this) {
        is HttpException -> when (code()) {
            403 -> "Глава недоступна без авторизации"
            404 -> "Глава не найдена"
            else -> "Ошибка загрузки главы (${code()})"
        }

        else -> message?.ifBlank { "Не удалось открыть главу" } ?: "Не удалось открыть главу"
    }
}
