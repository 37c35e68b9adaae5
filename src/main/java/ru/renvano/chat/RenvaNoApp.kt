/*
 * Builds the app's shared services once per process in onCreate, and supplies Coil's image loader.
 * The order in onCreate matters: the API client reads the session preferences, and the socket
 * manager reuses the API client's OkHttp client. The lateinit fields throw if read before onCreate
 * runs.
 */
package ru.renvano.chat

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import ru.renvano.chat.core.datastore.SessionPrefs
import ru.renvano.chat.core.media.ChatAudioController
import ru.renvano.chat.core.network.ApiClient
import ru.renvano.chat.core.network.ChatSocketManager
import ru.renvano.chat.db.AppDatabase

class RenvaNoApp : Application(), ImageLoaderFactory {

    lateinit var sessionPrefs: SessionPrefs
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var socketManager: ChatSocketManager
        private set
    lateinit var database: AppDatabase
        private set
    /**
     * Created on first read rather than in onCreate, and the lazy initializer takes no lock.
     */
    val audioController: ChatAudioController by lazy(LazyThreadSafetyMode.NONE) {
        ChatAudioController(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        sessionPrefs = SessionPrefs(this)
        apiClient = ApiClient(this, sessionPrefs)
        // The server URL comes from the renvano.server system property, or else the fixed default
        // host.
        socketManager = ChatSocketManager(System.getProperty("renvano.server") ?: "https://chat-host.example/", apiClient.okHttp)
        database = AppDatabase.create(this)
    }

    override fun newImageLoader(): ImageLoader {
        val loaderBuilder = ImageLoader.Builder(this)

        val registry = ComponentRegistry.Builder()
        // Android P and later decode animated images with ImageDecoder, while older versions use
        // Coil's GIF decoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            registry.add(ImageDecoderDecoder.Factory())
        } else {
            registry.add(GifDecoder.Factory())
        }

        return loaderBuilder
            .components(registry.build())
            .crossfade(true)
            .build()
    }
}
