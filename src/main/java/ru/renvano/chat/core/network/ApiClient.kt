/*
 * Builds one HTTP stack: an OkHttp client that shares a cookie jar, adds CSRF headers and logs
 * headers, with Retrofit and Moshi on top exposing the typed api. Properties initialise in
 * declaration order, so okHttp and baseUrl must stay above retrofit, and retrofit above api.
 */
package ru.renvano.chat.core.network

import android.content.Context
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.renvano.chat.core.datastore.SessionPrefs
import java.util.concurrent.TimeUnit

class ApiClient(context: Context, sessionPrefs: SessionPrefs) {

    val cookieJar: PersistentCookieJar = PersistentCookieJar(context)

    private val logging = HttpLoggingInterceptor { message ->
        Log.d("MF_OKHTTP", message)
    }.apply {
        // HEADERS logs request and response lines and headers, never bodies.
        level = HttpLoggingInterceptor.Level.HEADERS
        // Keep session credentials out of the log
        redactHeader("CSRF-Token")
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
    }

    /**
     * CsrfInterceptor runs before logging, so the logged request headers include the ones it
     * attaches, with CSRF-Token redacted.
     */
    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(CsrfInterceptor(sessionPrefs))
        .addInterceptor(logging)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Lets Moshi read Kotlin classes by reflection, including constructor defaults, when no
     * generated adapter exists.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The renvano.server JVM property overrides the server. Retrofit's baseUrl throws unless the
     * URL ends with a slash.
     */
    val baseUrl: String = System.getProperty("renvano.server") ?: "https://chat-server.example/"

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /**
     * Each call on this proxy goes through okHttp and its interceptors.
     */
    val api: RetrofitApi = retrofit.create(RetrofitApi::class.java)
}
