/*
 * Uploads a local file to a path in the connected repository and picks the upload route from the
 * file size and whether the repository is empty. It first checks the stored config and token,
 * enforces the size cap and hashes the file. When no sha is given, it probes the parent directory
 * for an existing file or ".vaultpack" manifest to detect a conflict. Large files in a non-empty
 * repository take the chunked route; others try the contents route and fall back to the git blob
 * route on certain errors, and every single-blob success is checked against the local hashes.
 */
package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore
) {

    suspend fun uploadFileStreamed(
        remotePath: String,
        sourceFile: File,
        expectedSha: String?,
        allowOverwriteWithoutSha: Boolean = false,
        commitMessage: String,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit,
        onPhaseChange: (String) -> Unit = {},
        maxSingleFileBytes: Long,
        existingChunkStateJson: String? = null,
        onChunkStateChanged: suspend (String?) -> Unit = {}
    ): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        // This is a var because the config returned from initializing an empty repository replaces
        // it further down.
        var config = preferencesStore.getRepoConfigSnapshot()
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))

        // A null or blank token ends the upload before any network call is made.
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) {
            return@withContext VaultResult.Error(
                VaultError.InvalidToken("Local session token is unavailable. Please reconnect or update your token.")
            )
        }

        // Trimming slashes makes "/docs/a.txt/" and "docs/a.txt" the same key when compared
        // against listing paths.
        val cleanPath = remotePath.trim('/')
        val fileSize = sourceFile.length()

        // A non-positive limit disables the size check.
        if (maxSingleFileBytes > 0L && fileSize > maxSingleFileBytes) {
            // Integer division rounds down, so a 1,500,000-byte limit reports 1 MB;
            // coerceAtLeast(1) keeps a limit under 1 MiB from reporting 0.
            val mbLimit = (maxSingleFileBytes / (1024L * 1024L)).toInt().coerceAtLeast(1)
            return@withContext VaultResult.Error(VaultError.FileTooLarge(sourceFile.name, mbLimit))
        }

        // Both hashes come from the file before any upload starts, so verification compares the
        // remote blob with the bytes as they were read here.
        val localSha256 = FileTypeUtils.sha256Hex(sourceFile)
        val expectedBlobSha1 = FileTypeUtils.gitBlobSha1Hex(sourceFile)

        // This starts as the caller's sha and may be replaced by the sha of a plain file found
        // during the probe below.
        var shaToSend = expectedSha
        var replacingChunkManifestPath: String? = null
        var replacingChunkManifestSha: String? = null

        // Without a known sha, look for an existing plain file or chunk manifest at the target path.
        if (shaToSend == null && !config.isEmptyRepo()) {
            val parentDir = FileTypeUtils.parentOf(cleanPath)
            val listResp = apiService.listContents(
                config.owner,
                config.repo,
                encodePathSegments(parentDir),
                config.defaultBranch
            )
            // If the listing request fails, the probe is skipped and the upload goes ahead as if
            // nothing occupied the path.
            if (listResp.isSuccessful) {
                val listing = listResp.body().orEmpty()
                val plainMatch = listing.find { it.path == cleanPath }
                // A chunked upload is stored at the path plus ".vaultpack", so a match on either
                // name means the target is taken.
                val packMatch = listing.find { it.path == cleanPath + ".vaultpack" }

                if (plainMatch != null || packMatch != null) {
                    // Without overwrite permission, any match returns a conflict and nothing is
                    // written.
                    if (!allowOverwriteWithoutSha) {
                        return@withContext VaultResult.Error(VaultError.ConflictDetected(cleanPath))
                    }
                    // If only a manifest matches, shaToSend stays null, and the manifest's path
                    // and sha are kept for the routes that replace it.
                    shaToSend = plainMatch?.sha
                    replacingChunkManifestPath = packMatch?.path
                    replacingChunkManifestSha = packMatch?.sha
                }
            }
        }

        // An empty repository is initialized only for files above the contents threshold, and the
        // config it returns decides the later routes.
        if (fileSize > contentsApiThresholdBytes && config.isEmptyRepo()) {
            when (val initResult = initializeEmptyRepoIfNeeded(config)) {
                is VaultResult.Error -> return@withContext initResult
                is VaultResult.Success -> config = initResult.data
            }
        }

        // Files above the direct git-blob limit are split into chunk blobs plus a manifest.
        if (!config.isEmptyRepo() && fileSize > directGitBlobMaxBytes) {
            // manifestPathForState is set to cleanPath only when a sha is known, whether the
            // caller passed it or the probe found it.
            return@withContext uploadViaChunkedGitBlobs(
                config = config,
                cleanPath = cleanPath,
                sourceFile = sourceFile,
                fileSize = fileSize,
                localSha256 = localSha256,
                commitMessage = commitMessage,
                existingChunkStateJson = existingChunkStateJson,
                manifestPathForState = if (shaToSend != null) cleanPath else null,
                replacingChunkManifestPath = replacingChunkManifestPath,
                replacingChunkManifestSha = replacingChunkManifestSha,
                onChunkStateChanged = onChunkStateChanged,
                onProgress = onProgress,
                onPhaseChange = onPhaseChange
            )
        }

        // The git blob route is also used when a chunk manifest is being replaced, whatever the
        // file size.
        val useGitBlobApi =
            !config.isEmptyRepo() && (fileSize > contentsApiThresholdBytes || replacingChunkManifestPath != null)

        if (!useGitBlobApi) {
            when (val contentsApiResult = uploadViaContentsApi(
                config = config,
                cleanPath = cleanPath,
                sourceFile = sourceFile,
                shaToSend = shaToSend,
                commitMessage = commitMessage,
                onProgress = onProgress
            )) {
                is VaultResult.Success -> return@withContext verifyUploadedBlobIntegrity(
                    config = config,
                    item = contentsApiResult.data,
                    localSha256 = localSha256,
                    expectedBlobSha1 = expectedBlobSha1,
                    onPhaseChange = onPhaseChange
                )
                is VaultResult.Error -> {
                    val contentError = contentsApiResult.error
                    // The code falls back only on payload-too-large, validation or timeout errors,
                    // and never for an empty repository. In those cases control drops through to
                    // the git blob route below, and any other error is returned as it is.
                    val shouldFallbackToGitBlob = !config.isEmptyRepo() && (
                        contentError is VaultError.PayloadTooLarge ||
                            contentError is VaultError.ValidationFailed ||
                            contentError is VaultError.Timeout
                        )
                    if (!shouldFallbackToGitBlob) {
                        return@withContext contentsApiResult
                    }
                }
            }
        }

        // This step is reached directly or after a fallback. A success goes through the same
        // integrity check, and an error is returned unchanged.
        when (val gitBlobResult = uploadViaGitDatabaseApi(
            config = config,
            cleanPath = cleanPath,
            sourceFile = sourceFile,
            commitMessage = commitMessage,
            replacingChunkManifestPath = replacingChunkManifestPath,
            replacingChunkManifestSha = replacingChunkManifestSha,
            onProgress = onProgress
        )) {
            is VaultResult.Success -> verifyUploadedBlobIntegrity(
                config = config,
                item = gitBlobResult.data,
                localSha256 = localSha256,
                expectedBlobSha1 = expectedBlobSha1,
                onPhaseChange = onPhaseChange
            )
            is VaultResult.Error -> gitBlobResult
        }
    }

}
