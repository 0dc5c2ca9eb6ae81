/*
 * Connects the app to a GitHub repository: it replaces the access token after checking it against
 * the repository, wipes all local state on disconnect, and starts a tree sync. Every method runs
 * on the IO dispatcher and reads the connected repository from the preferences snapshot, returning
 * InvalidInput when there is none. The in-memory token is an AtomicReference shared by all calls,
 * and updateToken restores the previous value on every failure path.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.domain.model.RepoConfig
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenMasker
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val apiSource: GitHubApiSource,
    private val cryptoProvider: CryptoProvider,
    private val cacheManager: LocalCacheManager,
    private val networkChecker: NetworkChecker
) {
    private val activeToken = AtomicReference<String?>(null)

    suspend fun updateToken(rawToken: String): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() 
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))

        // Validate token format
        val validatedToken = when (val formatRes = RepoUrlParser.validateTokenFormat(rawToken)) {
            is VaultResult.Success -> formatRes.data
            is VaultResult.Error -> return@withContext formatRes
        }

        // Update in-memory token temporarily to validate it
        val previousToken = activeToken.get()
        // The candidate token is made active before the check because the request below reads it
        // back from activeToken, so each early return after this point must put previousToken
        // back.
        activeToken.set(validatedToken)

        // Verify token connectivity
        val repoRes = executeSafely { 
            apiSource.getRepositoryMetadata(config.owner, config.repo, "token ${activeToken.get()}") 
        }
        
        when (repoRes) {
            is VaultResult.Success -> {
                // Verify write permissions
                val perms = repoRes.data.permissions
                // A response with no permissions object is accepted. The token is rejected only
                // when both push and admin are false, so push=false with admin=true still passes.
                if (perms != null && !perms.push && !perms.admin) {
                    activeToken.set(previousToken)
                    return@withContext VaultResult.Error(VaultError.PermissionDenied("Updated token lacks write permissions."))
                }
                // Mask and save token
                val maskedToken = TokenMasker.mask(validatedToken)
                // Both the raw and the masked token are saved, but the returned config carries
                // only the masked form.
                preferencesStore.updateToken(validatedToken, maskedToken)
                
                val updatedConfig = config.copy(
                    canPush = perms?.push ?: true,
                    accessToken = maskedToken
                )
                vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = "Access token updated and verified."))
                VaultResult.Success(updatedConfig)
            }
            is VaultResult.Error -> {
                // The token is rolled back and the request's own error is returned unchanged.
                activeToken.set(previousToken)
                repoRes
            }
        }
    }

    /**
     * The Boolean result is whatever clearAllLocalStorage returns, since it is the block's last
     * expression.
     */
    suspend fun disconnectRepository(): Boolean = withContext(Dispatchers.IO) {
        // Clear in-memory token
        activeToken.set(null)
        // Clear stored connection
        preferencesStore.clearConnection()
        // Clear database records
        vaultDao.clearAllFiles()
        vaultDao.clearAllTransfers()
        vaultDao.clearPendingOps()
        vaultDao.clearSyncEvents()
        // Clear local storage
        cacheManager.clearAllLocalStorage()
    }

    suspend fun syncRepositoryTree(): VaultResult<Unit> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() 
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        
        val token = ensureTokenLoaded()
        // A null or blank token stops the sync before any repository work begins.
        if (token.isNullOrBlank()) {
            return@withContext VaultResult.Error(VaultError.InvalidToken("Session credentials missing. Reconnect repository."))
        }

        return@withContext syncRepositoryTreeInternal(config)
    }

}
