/*
 * Uploads a local file to the repository backend as a Git blob and returns the blob SHA only when
 * it matches the SHA-1 computed locally. The JSON request payload is first written to a temp file
 * from the cache manager. Each attempt then streams that file to the backend and reports progress.
 * Up to three attempts are made, with backoff between them or a short rate-limit wait, and the
 * temp file is removed in the finally block whatever the outcome.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.delay

class GitHubStorageEngine(
    private val cacheManager: LocalCacheManager
) {
    // Uploads the file as a Git blob and checks the returned SHA against the locally computed one.
    private suspend fun uploadFileAsVerifiedGitBlob(
        config: RepoConfig,
        sourceFile: File,
        onProgress: (bytesDone: Long, totalBytes: Long) -> Unit
    ): VaultResult<String> {
        // Computed from the file content before any upload, so the backend's answer can be checked
        // against it case-insensitively.
        val expectedSha1 = FileTypeUtils.gitBlobSha1Hex(sourceFile)
        val blobPayloadFile = cacheManager.createTempFile(prefix = "ul_blob_", suffix = ".json")
        return try {
            buildCreateBlobPayloadFile(
                payloadFile = blobPayloadFile,
                sourceFile = sourceFile
            )

            var attempt = 0
            var lastError: VaultError = VaultError.Unknown(message = "Blob upload failed.")
            // attempt runs from 0 to 2, so there are at most three requests.
            while (attempt < 3) {
                try {
                    // A new body is built from the same payload file on every attempt.
                    val blobBody = createStreamingJsonBody(blobPayloadFile, onProgress)
                    val blobResponse = apiService.createGitBlob(
                        owner = config.owner,
                        repo = config.repo,
                        body = blobBody
                    )
                    if (blobResponse.isSuccessful) {
                        val backendSha = blobResponse.body()?.sha
                        // A success without a SHA is treated as retryable rather than fatal.
                        if (backendSha.isNullOrBlank()) {
                            lastError = VaultError.Unknown(message = "Missing blob SHA from repository backend.")
                        } else if (!backendSha.equals(expectedSha1, ignoreCase = true)) {
                            // A mismatched SHA is returned at once, with no retry.
                            return VaultResult.Error(
                                VaultError.IntegrityCheckFailed(relativePath = sourceFile.name)
                            )
                        } else {
                            return VaultResult.Success(data = backendSha)
                        }
                    } else {
                        val mapped = mapHttpFailure(response = blobResponse)
                        if (mapped is VaultError.RateLimited) {
                            // Only short Retry-After waits are honoured before retrying.
                            val retryAfterSeconds = mapped.retryAfterSeconds ?: 0L
                            // A Retry-After of 5 on attempt 0 waits 5000 ms and retries. A missing
                            // value (0) or a value of 30 returns immediately.
                            if (retryAfterSeconds !in 1L..10L || attempt >= 2) {
                                return VaultResult.Error(mapped)
                            }
                            delay(retryAfterSeconds * 1_000L)
                            attempt += 1
                            // Skips the fixed backoff below, because the Retry-After wait has
                            // already happened.
                            continue
                        }
                        // Client errors that a retry will not fix.
                        val fatal = blobResponse.code() in listOf(400, 401, 403, 404, 413, 422)
                        if (fatal) return VaultResult.Error(mapped)
                        lastError = mapped
                    }
                } catch (_: SocketTimeoutException) {
                    lastError = VaultError.Timeout()
                } catch (_: IOException) {
                    lastError = VaultError.NetworkUnavailable(message = "Upload failed due to network interruption.")
                }
                // After the third failed attempt, the most recent error is returned.
                if (attempt >= 2) return VaultResult.Error(lastError)
                // Linear backoff of 700 ms after the first failure and 1400 ms after the second.
                delay(timeMillis = 700L * (attempt + 1))
                attempt += 1
            }

            VaultResult.Error(lastError)
        } finally {
            if (blobPayloadFile.exists()) blobPayloadFile.delete()
        }
    }

}
