/*
 * Adds CSRF headers only to state-changing requests, reading the token from session preferences
 * afresh on each such request.
 */
package ru.renvano.chat.core.network

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Response
import ru.renvano.chat.core.datastore.SessionPrefs

/**
 * Adds X-Requested-With and the stored CSRF token to every request
 * except OPTIONS, GET and HEAD.
 */
class CsrfInterceptor(private val sessionPrefs: SessionPrefs) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val method = req.method.uppercase()
        // The method was uppercased above, so a lower-case "get" still counts as safe and passes
        // through untouched.
        val safeMethod = method == "OPTIONS" || method == "GET" || method == "HEAD"
        if (safeMethod) return chain.proceed(req)

        // Blocks the OkHttp calling thread until the preference flow emits; first() takes the
        // current value and stops collecting.
        val token = runBlocking { sessionPrefs.csrfToken.first() }
        val builder = req.newBuilder().header("X-Requested-With", "fetch")
        // A blank token sends only X-Requested-With.
        if (token.isNotBlank()) {
            builder.header("CSRF-Token", token)
        }

        return chain.proceed(builder.build())
    }
}
