/*
 * Streams a repository file from GitHub into a local file on the IO dispatcher, reporting expected
 * failures as a VaultResult error instead of throwing them. A connected repository config and a
 * non-blank token are checked first. The stored vault entry then decides whether the file is
 * rebuilt through its chunk manifest or fetched as a single blob or path. Single files are written
 * to a temp file and moved to the destination only when complete, and then the entry's local cache
 * path is recorded.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    /**
     * Downloads [remotePath] into [destinationFile], reporting (downloaded, total) bytes
     * through [onProgress]. Chunked files are resolved through their manifest; plain files
     * are fetched by blob SHA when [knownSha] is set, otherwise by path on the default branch.
     */
    suspend fun downloadFileStreamed(
        remotePath: String,
        knownSha: String,
        destinationFile: File,
        onProgress: (Long, Long) -> Unit
    ): VaultResult<File> = withContext(Dispatchers.IO) {
        // Both checks run before any temp file is created, so failing here leaves nothing to clean
        // up.
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        ensureTokenLoaded()?.takeIf { it.isNotBlank() } ?: return@withContext VaultResult.Error(VaultError.InvalidToken())

        val cleanPath = remotePath.trim('/')
        
        // ── Chunked Manifest Resolution ──────────────────────────────
        val entity = vaultDao.getFileByPath(cleanPath)
        // Either the stored flag or a .vaultpack suffix selects the chunked path, so a path with
        // no stored entity can still be treated as chunked.
        val isChunked = entity?.isChunked == true || cleanPath.endsWith(".vaultpack")
        
        if (isChunked) {
            // Without a stored manifest path, a path already ending in .vaultpack is used as is,
            // and any other path gets the suffix added. For example, docs/a.bin becomes
            // docs/a.bin.vaultpack.
            val manifestPath = entity?.chunkManifestPath 
                ?: if (cleanPath.endsWith(".vaultpack")) cleanPath else "$cleanPath.vaultpack"
            val sha = entity?.sha ?: knownSha
            // logical path (removing the .vaultpack if it was there)
            val logicalPath = cleanPath.removeSuffix(".vaultpack")
            return@withContext downloadChunkedFileStreamed(
                config, logicalPath, sha, manifestPath, destinationFile, onProgress
            )
        }

        // ── Single File Download ─────────────────────────────────────
        val tempFile = cacheManager.createTempFile("dl_", ".part")
        
        try {
            // A non-blank knownSha fetches the blob directly. Only a blank one falls back to
            // fetching by path from the default branch.
            val response = if (knownSha.isNotBlank()) {
                apiService.downloadBlobRaw(config.owner, config.repo, knownSha)
            } else {
                apiService.downloadContentRaw(config.owner, config.repo, encodePathSegments(cleanPath), config.defaultBranch)
            }

            // Returning from inside the try still runs the finally block, so the temp file is
            // removed.
            if (!response.isSuccessful) return@withContext VaultResult.Error(mapHttpFailure(response))

            val body = response.body() ?: return@withContext VaultResult.Error(VaultError.Unknown("Empty response body."))
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L
            
            body.byteStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // When the length is unknown, contentLength is -1, so the running count is
                        // also passed as the total.
                        onProgress(downloadedBytes, if (totalBytes > 0) totalBytes else downloadedBytes)
                    }
                    output.flush()
                }
            }
            
            // Move the temp file into place, replacing any existing destination
            destinationFile.parentFile?.mkdirs()
            if (destinationFile.exists()) destinationFile.delete()
            // After a successful rename the temp file no longer exists, so the finally cleanup
            // skips it. Otherwise the data is copied and the temp file is deleted.
            if (tempFile.renameTo(destinationFile)) {
                // Renamed in place
            } else {
                // Rename failed: copy instead
                tempFile.copyTo(destinationFile, overwrite = true)
                tempFile.delete()
            }
            
            vaultDao.updateLocalCachePath(cleanPath, destinationFile.absolutePath)
            VaultResult.Success(destinationFile)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being turned into an
            // Unknown error by the generic catch below.
            throw e // Re-throw cancellation
        } catch (e: IOException) {
            VaultResult.Error(VaultError.NetworkUnavailable("Download interrupted. Check network connection."))
        } catch (e: Exception) {
            // The exception message is sanitized before it is placed in the error result.
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message)))
        } finally {
            if (tempFile.exists()) tempFile.delete()
        }
    }

}
