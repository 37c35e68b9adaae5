/*
 * Logs each request's method, full URL and response status at error level, then returns the
 * response unchanged.
 */
package ru.renvano.chat.core.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class DebugHttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // If proceed throws, nothing is logged and the exception propagates to the caller.
        val response = chain.proceed(request)

        Log.e(
            "MF_HTTP_STATUS",
            "${request.method} ${request.url} -> ${response.code}"
        )

        return response
    }
}
