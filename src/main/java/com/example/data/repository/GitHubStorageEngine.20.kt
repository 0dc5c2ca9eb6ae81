/*
 * Restores a repository file to the content it had at a given commit. The repository config and
 * token are checked first. The old version's blob SHA is then looked up at that commit, its bytes
 * are streamed into a temporary cache file, and that file is uploaded to the same path. The cached
 * local entry supplies the current version's SHA for the upload, and the temp file is removed
 * however the steps end.
 */
package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    // Restores a file from a past commit: loads the repo config and token, fetches the
    // historical blob, downloads it to a temp file and uploads it back as the current version.
    suspend fun restoreFileFromCommit(remotePath: String, commitSha: String): VaultResult<VaultItem> =
        withContext(Dispatchers.IO) {
            val config = preferencesStore.getRepoConfigSnapshot()
                ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
            if (ensureTokenLoaded().isNullOrBlank()) {
                return@withContext VaultResult.Error(VaultError.InvalidToken())
            }
            // Strips leading and trailing slashes, so "/docs/a.txt/" becomes "docs/a.txt", the
            // form used both for the API path and for the local lookup.
            val cleanPath = remotePath.trim('/')

            // Fetch the file metadata at the historical commit
            val historicalMeta = executeSafely {
                api.getContent(
                    owner = config.owner,
                    repo = config.repo,
                    path = cleanPath,
                    ref = commitSha
                )
            }
            // An error here returns before any temp file exists, so nothing needs deleting.
            if (historicalMeta is VaultResult.Error) return@withContext historicalMeta
            val fileDto = (historicalMeta as VaultResult.Success).data
            // The download is keyed on this blob SHA of the old content, not on commitSha.
            val oldSha = fileDto.sha

            // Stream the historical version to a temp file
            val tempFile = cacheManager.createTempFile("restore_", ".bin")
            try {
                val dl = downloadFileStreamed(cleanPath, oldSha, tempFile)
                if (dl is VaultResult.Error) return@withContext dl

                // Re-upload it as the current version
                val currentMeta = vaultDao.getFileByPath(cleanPath)
                // This is null when the path has no cached entry, and it is passed to the upload
                // unchanged.
                val parentSha = currentMeta?.sha // Cached SHA of the current version
                // take(7) keeps the first seven characters of a 40-character SHA, and a shorter
                // input is used whole.
                val message = "Restore $cleanPath from ${commitSha.take(7)}"
                uploadFileStreamed(cleanPath, tempFile, parentSha, true, message)
            } finally {
                // Runs on every exit, including the early return after a failed download, because
                // returning from try still runs finally.
                if (tempFile.exists()) tempFile.delete()
            }
        }
}
