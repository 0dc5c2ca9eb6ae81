/*
 * Uploads a local file to a GitHub repository path through the Contents API and mirrors the result
 * into the local cache. It writes a JSON payload to a temp file, streams it with progress
 * callbacks, and maps HTTP status codes and exceptions to VaultResult errors. On success it
 * upserts one cached file row through VaultDao, records sync metadata in PreferencesStore, and
 * returns the domain item.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {
    /**
     * Uploads a file via the Contents API.
     * The content of [sourceFile] is written into a temporary JSON payload that is streamed
     * to GitHub; the payload file is always deleted afterwards.
     */
    private suspend fun uploadViaContentsApi(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        shaToSend: String?,
        commitMessage: String,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit
    ): VaultResult<VaultItem> {
        // Created before the try so the finally block can always reach it and delete it, whether
        // the method returns, fails or is cancelled.
        val payloadFile = cacheManager.createTempFile("ul_json_", ".json")
        try {
            // Build the JSON payload into a temp file so it can be streamed
            buildPutContentPayloadFile(
                payloadFile = payloadFile,
                message = commitMessage,
                branch = config.defaultBranch,
                sha = shaToSend,
                sourceFile = sourceFile
            )

            // The streaming body reads from payloadFile, so that file must be fully written above
            // and must stay on disk until putContent finishes.
            val requestBody = createStreamingJsonBody(payloadFile, onProgress)

            val encodedPath = encodePathSegments(cleanPath)
            val response = getApiService().putContent(config.owner, config.repo, encodedPath, requestBody)

            // 409 and 422 are checked before the generic failure mapping, which would otherwise
            // take them.
            if (response.code() == 409) {
                return VaultResult.Error(VaultError.ConflictDetected(cleanPath))
            } else if (response.code() == 422) {
                // A validation error that mentions the SHA is treated as a conflict
                val errBody = parseErrorMessage(response)
                // The match ignores case, so any 422 message containing "sha" or "SHA" is reported
                // as a conflict rather than a validation failure.
                if (errBody.contains("sha", ignoreCase = true)) {
                    return VaultResult.Error(VaultError.ConflictDetected(cleanPath))
                }
                return VaultResult.Error(VaultError.ValidationFailed(errBody.ifEmpty { "Validation error." }))
            } else if (!response.isSuccessful) {
                return VaultResult.Error(mapHttpFailure(response))
            }

            val responseBody = response.body()
            val contentResp = responseBody?.content
            // Response values win when present; for cleanPath "docs/a.txt" and no content in the
            // body, newPath is "docs/a.txt" and newName is "a.txt".
            val newPath = contentResp?.path ?: cleanPath
            val newName = contentResp?.name ?: cleanPath.substringAfterLast('/')

            // Size falls back to the local file length and sha falls back to an empty string; type
            // and extension always come from cleanPath's last segment, not from newName.
            val cachedEntity = CachedFileEntity(
                path = newPath,
                name = newName,
                parentPath = FileTypeUtils.parentOf(newPath),
                isDirectory = false,
                size = contentResp?.size ?: sourceFile.length(),
                sha = contentResp?.sha ?: "",
                type = FileTypeUtils.classify(cleanPath.substringAfterLast('/'), false).name,
                extension = FileTypeUtils.extensionOf(cleanPath.substringAfterLast('/')),
                lastSyncedAt = System.currentTimeMillis()
            )

            // This method writes to the cache only after a successful response.
            vaultDao.upsertFiles(listOf(cachedEntity))
            preferencesStore.updateSyncMeta(System.currentTimeMillis(), responseBody?.commit?.sha, "Synced successfully", false)

            return VaultResult.Success(cachedEntity.toDomain())

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; otherwise the Exception catch
            // below would turn it into an error result.
            throw e
        } catch (e: SocketTimeoutException) {
            // Must stay before the IOException catch, because SocketTimeoutException is a subclass
            // of it and would otherwise be reported as a network error.
            return VaultResult.Error(VaultError.Timeout())
        } catch (e: IOException) {
            return VaultResult.Error(VaultError.NetworkUnavailable("Upload failed due to network interruption."))
        } catch (e: Exception) {
            return VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message).ifEmpty { "Upload failed." }))
        } finally {
            // Runs on every exit, including early returns and the rethrown cancellation.
            if (payloadFile.exists()) {
                payloadFile.delete()
            }
        }
    }

}
