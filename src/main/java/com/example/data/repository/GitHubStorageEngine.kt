/*
 * Keeps a GitHub access token in memory and offers suspend entry points that connect a vault to a
 * repository, by username or by repository URL. The token sits in an atomic reference, and the
 * lazily built API service is given a supplier that reads whatever token is current at the time.
 * Both connect calls run their work on the IO dispatcher and report progress through a step
 * callback.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.data.remote.GitHubNetworkFactory
import com.example.domain.model.ConnectionStep
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultResult
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory,
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    /**
     * Starts as null and is filled only by setting a non-blank token.
     */
    private val activeToken = AtomicReference<String?>(null)

    // Size limits used when choosing how a file is uploaded.
    internal var contentsApiThresholdBytes: Long = 5 * 1024 * 1024L // 5 MiB default

    internal var directGitBlobMaxBytes: Long = 45L * 1024 * 1024 // 45 MiB maximum before slicing
    internal var chunkSizeBytes: Long = 16L * 1024 * 1024         // 16 MiB chunks

    private val apiService by lazy {
        networkFactory.createService { activeToken.get() }
    }


    /**
     * A cached non-blank token wins; otherwise the stored token is decrypted and cached only when
     * non-blank, though a blank or null value is still returned.
     */
    suspend fun ensureTokenLoaded(): String? {
        val cached = activeToken.get()
        if (!cached.isNullOrBlank()) return cached
        
        val decrypted = preferencesStore.getDecryptedToken()
        if (!decrypted.isNullOrBlank()) {
            activeToken.set(decrypted)
        }
        return decrypted
    }

    suspend fun connectWithUsername(
        rawUsername: String,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit = {}
    ): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        // Passes this engine to the task so it can use the engine's token and dependencies.
        connectWithUsernameTask(onStep, rawUsername, this@GitHubStorageEngine, rawToken)
    }

    suspend fun connectRepository(
        rawRepoUrl: String,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit = {}
    ): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        connectRepositoryTask(onStep, rawRepoUrl, this@GitHubStorageEngine, rawToken)
    }

}
