/*
 * Downloads a file stored as separate chunk blobs, verifying each chunk's SHA-256 before appending
 * it to one temporary assembly file. The whole assembled file is then checked against the
 * manifest's full hash and moved into the destination. Only then is the cached path recorded
 * through the DAO. Temp files are deleted on every exit path, and coroutine cancellation is
 * rethrown rather than turned into an error result.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Uses the cache manager only to create temp files and the DAO only to record where a finished
 * download was placed.
 */
class GitHubStorageEngine(
    private val cacheManager: LocalCacheManager,
    private val vaultDao: VaultDao
) {

    /**
     * Returns the destination file on success; any failure returns a VaultResult.Error and leaves
     * the destination untouched.
     */
    private suspend fun downloadChunkedFileStreamed(
        config: RepoConfig, cleanPath: String, manifestSha: String?, manifestPath: String?, destinationFile: File, onProgress: (Long, Long) -> Unit
    ): VaultResult<File> {
        val tempPartFile = cacheManager.createTempFile("dl_chunk_full_", ".part")
        return try {
            val manifest = fetchChunkManifest(config, manifestSha, manifestPath) ?: return VaultResult.Error(VaultError.Unknown("Unable to read chunk manifest for '$cleanPath'."))
            // The manifest size becomes the progress denominator and is at least 1, so an
            // originalSize of 0 reports as 1.
            val totalBytes = manifest.originalSize.coerceAtLeast(1L)

            var cumulativeCopied = 0L
            FileOutputStream(tempPartFile).use { assemblyOut ->
                for (chunk in manifest.chunks.sortedBy { it.index }) {
                // Each chunk gets its own temp file, so a failed attempt's bytes never reach the
                // assembly stream; the finally below removes it.
                val tempChunk = cacheManager.createTempFile("dl_part_${chunk.index}_", ".bin")
                try {
                    var retry = 0; var errorLog: VaultError = VaultError.NetworkUnavailable()
                    // Up to three attempts per chunk, backing off a little longer after each failure.
                    while (retry < 3) {
                        try {
                            val response = getApiService().downloadBlobRaw(config.owner, config.repo, chunk.blobSha1)
                            if (!response.isSuccessful) {
                                val mapped = mapHttpFailure(response)
                                // A failure that cannot be retried ends the whole download at
                                // once, and the outer finally still deletes the partial assembly.
                                if (!mapped.isRetryable) return VaultResult.Error(mapped)
                                errorLog = mapped; delay(500L * (retry + 1))
                            } else {
                                val body = response.body()
                                if (body == null) {
                                    errorLog = VaultError.Unknown("Empty chunk body."); delay(400L * (retry + 1))
                                } else {
                                    body.byteStream().use { input ->
                                        tempChunk.outputStream().use { part -> val buf = ByteArray(64 * 1024); var len: Int; var partWritten = 0L
                                            while (input.read(buf).also { len = it } != -1) {
                                                part.write(buf, 0, len); partWritten += len.toLong()
                                                // Progress counts the verified chunks plus the bytes
                                                // of the current attempt, capped at the total; for
                                                // example, 4 MB verified plus 256 KB written reports
                                                // 4.25 MB.
                                                onProgress((cumulativeCopied + partWritten).coerceAtMost(totalBytes), totalBytes)
                                            }; part.flush()
                                        }
                                    }
                                    // A chunk is appended only after its hash matches; a mismatch
                                    // counts as a failed attempt and is retried after a delay.
                                    if (!FileTypeUtils.sha256Hex(tempChunk).equals(chunk.sha256, ignoreCase = true)) { errorLog = VaultError.IntegrityCheckFailed(manifest.originalName); delay(400L * (retry + 1)) }
                                    else { FileInputStream(tempChunk).use { it.copyTo(assemblyOut, bufferSize = 64 * 1024) }; cumulativeCopied += tempChunk.length(); break }
                                }
                            }
                        } catch (e: IOException) { errorLog = VaultError.NetworkUnavailable("Chunk ${chunk.index + 1} interrupted."); delay(600L * (retry + 1)) }
                        // Only failed attempts reach this increment, because a verified chunk
                        // breaks out of the loop first.
                        retry++
                    }
                    // Reached only when all three attempts failed; errorLog holds the last
                    // failure's error.
                    if (retry >= 3) return VaultResult.Error(errorLog)
                } finally { if (tempChunk.exists()) tempChunk.delete() }
                }
                assemblyOut.flush()
            }

            // Per-chunk checks do not prove correct order or completeness, so the assembled file
            // is hashed against the manifest as a whole.
            val finalSha256 = FileTypeUtils.sha256Hex(tempPartFile)
            if (finalSha256.equals(manifest.fullSha256, ignoreCase = true)) {
                destinationFile.parentFile?.mkdirs(); if (destinationFile.exists()) destinationFile.delete()
                // If the rename fails, the temp file is copied over the destination and then
                // deleted instead.
                if (!tempPartFile.renameTo(destinationFile)) { tempPartFile.copyTo(destinationFile, overwrite = true); tempPartFile.delete() }
                // The cache path is recorded only after the verified file is in place at the
                // destination.
                vaultDao.updateLocalCachePath(cleanPath, destinationFile.absolutePath)
                VaultResult.Success(destinationFile)
            } else VaultResult.Error(VaultError.IntegrityCheckFailed(manifest.originalName))
        } catch (ce: CancellationException) { throw ce } catch (e: IOException) { VaultResult.Error(VaultError.NetworkUnavailable("Chunked download interrupted.")) } catch (e: Exception) { VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message))) } finally { if (tempPartFile.exists()) tempPartFile.delete() }
    }

}
