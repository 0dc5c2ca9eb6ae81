/*
 * Resolves the metadata of one remote path in a GitHub-backed vault by combining the cached rows
 * reached through VaultDao, the repository contents API and the parent folder listing. Files
 * stored as chunks live under a `<path>.vaultpack` manifest but are recorded and returned under
 * their original path. Each successful live lookup is written back to the cache, so later calls
 * can use the cached row's chunk flag and size.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository coordinates come from the preferences store on every call, so a change of repository
 * takes effect on the next lookup.
 */
class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao
) {

    // Looks up a remote path: local cache, then the chunk-manifest variant, then the parent
    // directory listing, and records what it finds.
    suspend fun getFileMetadata(remotePath: String): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        // Both checks run before the cache is read, so even a cached entry is not returned without
        // a connected repository and a non-blank token.
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        if (ensureTokenLoaded().isNullOrBlank()) {
            return@withContext VaultResult.Error(VaultError.InvalidToken())
        }

        val sanitizedPath = remotePath.trim('/')
        val cached = vaultDao.getFileByPath(sanitizedPath)
        // For example, a cached chunked row for "docs/a.bin" with no stored manifest path gives
        // the lookup path "docs/a.bin.vaultpack". A path that already ends in the suffix is used
        // as is, so the suffix is never doubled.
        val lookupPath = if (cached != null && cached.isChunked && !sanitizedPath.endsWith(".vaultpack")) {
            // Cached metadata says this file lives behind a chunk manifest, so look that up instead.
            cached.chunkManifestPath ?: "$sanitizedPath.vaultpack"
        } else {
            sanitizedPath
        }

        var res = executeSafely {
            ApiClient.api.getContent(config.owner, config.repo, lookupPath, config.branch)
        }
        // If the original path is missing live, retry with the hidden manifest path.
        if (res is VaultResult.Error && !lookupPath.endsWith(".vaultpack")) {
            // The manifest lookup is tried only when the first lookup was not already a manifest
            // path, and its result replaces `res` only on success, so a double miss keeps the
            // first error.
            val packRes = executeSafely {
                ApiClient.api.getContent(config.owner, config.repo, "$sanitizedPath.vaultpack", config.branch)
            }
            if (packRes is VaultResult.Success) res = packRes
        }
        when (res) {
            is VaultResult.Success -> {
                val item = res.data
                // A `<path>.vaultpack` row surfaces as a normal file at the original path
                // (isChunked = true).
                val entity = if (item.type == "dir" || !item.path.endsWith(".vaultpack")) {
                    // Directories and plain files map one to one, and a directory gets an empty
                    // extension.
                    CachedFileEntity(
                        path = item.path, name = item.name,
                        parentPath = FileTypeUtils.parentOf(item.path),
                        isDirectory = item.type == "dir",
                        sizeBytes = item.size, sha = item.sha,
                        fileType = FileTypeUtils.classify(item.name, item.type == "dir").name,
                        extension = if (item.type == "dir") "" else FileTypeUtils.extensionOf(item.name),
                        cachedAtEpochMillis = System.currentTimeMillis()
                    )
                } else {
                    // For example, "docs/a.bin.vaultpack" becomes path "docs/a.bin" and name
                    // "a.bin".
                    val origPath = item.path.removeSuffix(".vaultpack")
                    val origName = origPath.substringAfterLast('/')
                    // A matching sha means the manifest is unchanged, so the cached original size
                    // is reused. Otherwise the manifest is fetched, and if that gives no size, the
                    // pack file's own size is used.
                    val originalSize =
                        if (cached?.isChunked == true && cached.sha == item.sha && cached.sizeBytes > 0) {
                            // Same manifest as cached: reuse the cached original size.
                            cached.sizeBytes
                        } else {
                            fetchChunkManifest(config, item.sha, item.path)?.originalSize ?: item.size
                        }
                    CachedFileEntity(
                        path = origPath, name = origName, parentPath = FileTypeUtils.parentOf(origPath),
                        isDirectory = false, sizeBytes = originalSize,
                        sha = item.sha, // still the .vaultpack sha
                        fileType = FileTypeUtils.classify(origName, false).name, extension = FileTypeUtils.extensionOf(origName),
                        cachedAtEpochMillis = System.currentTimeMillis(),
                        isChunked = true, chunkManifestPath = item.path
                    )
                }
                // The row is stored before returning, so the next call sees it as `cached`.
                vaultDao.upsertFiles(listOf(entity))
                VaultResult.Success(entity.toDomain())
            }
            is VaultResult.Error -> {
                // Live miss: fall back to the parent folder listing before returning the error.
                val parentPath = FileTypeUtils.parentOf(sanitizedPath)
                // The listing is matched on the exact sanitized path.
                val parentRes = listDirectory(parentPath)
                if (parentRes is VaultResult.Success) {
                    val match = parentRes.data.firstOrNull { it.path == sanitizedPath }
                    if (match != null) return@withContext VaultResult.Success(match)
                }
                // Last fallback: the already-cached entry, if any.
                val cachedEntity = cached?.toDomain()
                // A cached row may be stale but is still preferred over the error. With no cached
                // row, the live error is returned.
                if (cachedEntity != null) VaultResult.Success(cachedEntity) else res
            }
        }
    }

}
