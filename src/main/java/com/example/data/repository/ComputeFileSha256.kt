/*
 * Computes a file item's SHA-256 hex digest from its cache file, keyed by path and sha. The cached
 * copy counts as complete only when its length equals the recorded size. Folders are rejected
 * before any file access.
 */
package com.example.data.repository

import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult

/** Hashes the cached copy when it is complete, otherwise streams the file into the cache first and hashes that. */
internal suspend fun VaultRepository.computeFileSha256(item: VaultItem): VaultResult<String> {
    if (item.isDirectory) {
        return VaultResult.Error(VaultError.InvalidInput("Folders do not have a file SHA-256 hash."))
    }

    val cachedFile = cacheManager.createCacheFileForRepoPath(item.path, item.sha)
    // Completeness is judged by length alone. For example, a 100-byte item with a 60-byte partial
    // cache file fails this check and is downloaded again.
    if (cachedFile.exists() && cachedFile.length() == item.sizeBytes) {
        return VaultResult.Success(FileTypeUtils.sha256Hex(cachedFile))
    }

    // Download errors are returned unchanged. On success, the hash is taken from the value the
    // download returns.
    return when (val downloadResult = storageEngine.downloadFileStreamed(item.path, item.sha, cachedFile)) {
        is VaultResult.Success -> VaultResult.Success(FileTypeUtils.sha256Hex(downloadResult.data))
        is VaultResult.Error -> downloadResult
    }
}
