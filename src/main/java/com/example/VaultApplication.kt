/*
 * The application entry point creates the shared container at startup and launches background
 * pruning of stale temp files. It also gives Coil an image loader whose HTTP client gets its auth
 * token from the container.
 */
package com.example

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class VaultApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    lateinit var container: AppContainer

    /**
     * SupervisorJob keeps one failed background task from cancelling the whole scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)

        // App startup hygiene: discard stale temp files left behind by earlier sessions.
        appScope.launch {
            container.repository.pruneStaleTempFiles()
        }
    }

    /** WorkManager starts on demand with this configuration, so TransferWorker can run. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * This reads container, so it depends on onCreate having assigned it first, because a lateinit
     * property throws if read before assignment.
     */
    override fun newImageLoader(): ImageLoader {
        val okHttpClient = container.networkFactory.createOkHttpClient { loadAuthToken() }
        return ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }

    /**
     * This returns the fast cached token when there is one, and blocks the calling thread on the
     * storage engine's load only when it is null.
     */
    private fun loadAuthToken(): String? {
        return container.preferencesStore.getCachedTokenFast() ?: runBlocking {
            container.storageEngine.ensureTokenLoaded()
        }
    }
}
