/*
 * Turns an empty remote repository into a usable one by uploading an empty `.keep` file through
 * the contents upload. The local vault records are then reconciled and the config is flagged as
 * non-empty. The temp file comes from the shared cache manager and is cleaned up on every exit
 * path.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.VaultDao
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultResult
import java.nio.charset.StandardCharsets

class GitHubStorageEngine(
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    /**
     * Uploads an empty `.keep` placeholder to initialize repository storage, drops the local
     * `.keep` record again and returns the config marked as no longer empty.
     * The temporary file is always removed.
     */
    private suspend fun initializeEmptyRepoIfNeeded(config: RepoConfig): VaultResult<RepoConfig> {
        // The file is created before the `try`, so a failure here skips the cleanup because
        // nothing exists to remove.
        val emptyKeep = cacheManager.createTempFile("init_keep_", ".tmp")
        try {
            emptyKeep.writeText("", StandardCharsets.UTF_8)
            // Progress reporting is dropped because the upload is a zero-byte placeholder.
            val uploadRes = uploadViaContentsApi(
                config = config,
                relPath = ".keep",
                file = emptyKeep,
                shaOverride = null,
                message = "Initialize repository storage",
                onProgress = { _, _ -> }
            )
            // On error, the original config is returned unchanged, so `isEmptyRepo` keeps its
            // prior value and a later call can retry.
            return when (uploadRes) {
                is VaultResult.Error -> uploadRes
                is VaultResult.Success<*> -> {
                    // This runs only after a successful upload, so the local `.keep` record is
                    // removed only once the remote copy exists.
                    vaultDao.deletePathRecursive(".keep")
                    VaultResult.Success(config.copy(isEmptyRepo = false))
                }
            }
        } finally {
            if (emptyKeep.exists()) emptyKeep.delete()
        }
    }

}
