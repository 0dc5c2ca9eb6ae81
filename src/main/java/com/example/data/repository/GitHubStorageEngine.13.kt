/*
 * Uploads a local file to a GitHub repository through the Git data API, then mirrors the result
 * locally. A verified blob is created first, and tree entries are built that add it at the target
 * path. When a chunked upload is being replaced, the entries also drop the old chunk files and
 * their manifest. The entries are committed with conflict retry. The DAO cache and sync
 * preferences change only after that commit succeeds.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File

/**
 * Holds the cache DAO and preferences store that a successful upload writes to.
 */
class GitHubStorageEngine(
    internal val preferencesStore: PreferencesStore,
    internal val vaultDao: VaultDao
) {

    /**
     * Returns the cached item for cleanPath, or the first error from the blob upload or the
     * commit. onProgress is passed straight to the blob upload.
     */
    private suspend fun uploadViaGitDatabaseApi(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        commitMessage: String,
        replacingChunkManifestPath: String? = null,
        replacingChunkManifestSha: String? = null,
        onProgress: (Long, Long) -> Unit
    ): VaultResult<VaultItem> {
        // Step 1: Upload Blob with verification
        val blobCreation = uploadFileAsVerifiedGitBlob(config, sourceFile, onProgress)
        if (blobCreation is VaultResult.Error) return blobCreation
        // This cast cannot fail because errors were returned above. The blob sha is used both in
        // the tree entry and in the cache row.
        val newBlobSha = (blobCreation as VaultResult.Success<String>).data

        // Step 2: Construct Tree Entries
        val entries = mutableListOf<GitHubCreateTreeEntry>()
        
        // Add new blob
        entries.add(GitHubCreateTreeEntry(
            path = cleanPath,
            mode = "100644",
            type = "blob",
            sha = newBlobSha
        ))

        // If replacing chunks, nullify the old chunk blobs and manifest blob to clean up
        if (!replacingChunkManifestPath.isNullOrBlank()) {
            // If the old manifest cannot be read, no chunk removals are added, but the manifest
            // itself is still removed below.
            val oldManifest = fetchChunkManifest(config, replacingChunkManifestSha, replacingChunkManifestPath)
            if (oldManifest != null) {
                // A manifest with null chunks contributes no removal entries.
                oldManifest.chunks?.forEach { chunk ->
                    entries.add(GitHubCreateTreeEntry(
                        path = chunk.chunkPath,
                        mode = "100644",
                        type = "blob",
                        sha = null // a null sha removes the file from the tree
                    ))
                }
            }
            // Delete old manifest
            entries.add(GitHubCreateTreeEntry(
                path = replacingChunkManifestPath,
                mode = "100644",
                type = "blob",
                sha = null
            ))
        }

        // Step 3: Commit the tree entries, retrying on conflict
        val commitCreation = commitTreeEntriesWithConflictRetry(
            config = config,
            commitMessage = commitMessage,
            treeEntries = entries
        )

        // Returning here leaves the cache and sync metadata untouched when the commit fails.
        if (commitCreation is VaultResult.Error) return commitCreation
        val newCommitSha = (commitCreation as VaultResult.Success<String>).data

        // Step 4: Success! update local cache and sync metadata
        val fileName = cleanPath.substringAfterLast('/')
        // For example, cleanPath "docs/report.pdf" gives fileName "report.pdf".
        val parentPath = FileTypeUtils.parentOf(cleanPath)
        val fileType = FileTypeUtils.classify(fileName, false)

        val cachedFile = CachedFileEntity(
            path = cleanPath,
            name = fileName,
            parentPath = parentPath,
            isDirectory = false,
            sizeBytes = sourceFile.length(),
            sha = newBlobSha,
            fileType = fileType.name,
            extension = FileTypeUtils.extensionOf(fileName),
            lastModified = System.currentTimeMillis()
        )

        // This cache row records the local source file's length and the new blob sha.
        vaultDao.upsertFiles(listOf(cachedFile))
        // This records the new commit sha and clears the uncommitted flag, so sync state matches
        // the remote head just written.
        preferencesStore.updateSyncMeta(
            timestamp = System.currentTimeMillis(),
            lastCommitSha = newCommitSha,
            status = "Synced successfully",
            uncommitted = false
        )

        return VaultResult.Success(cachedFile.toDomain())
    }

}
