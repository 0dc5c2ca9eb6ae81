package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.domain.model.CommitEntry
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is one excerpt of the GitHubStorageEngine class. It holds the code that
// renames or moves vault items, copies and bulk-moves them, and reads commit history.
// Members used here but declared in other parts of the class:
//   suspend fun ensureTokenLoaded(): String?
//   suspend fun syncRepositoryTreeInternal(config: RepoConfig): VaultResult<Unit>
//   suspend fun mutateTreeAtomically(config: RepoConfig, commitMessage: String, builder: (List<GitHubTreeNode>) -> List<GitHubCreateTreeEntry>): VaultResult<Unit>
//   private suspend fun <T> executeSafely(call: suspend () -> Response<T>): VaultResult<T>
class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao
) {

    // Rename or move a single file or an entire folder
    suspend fun renameOrMove(source: VaultItem, targetPath: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) return@withContext VaultResult.Error(VaultError.InvalidToken())

        // Trimmed with an empty character set, so the paths are kept as given
        val cleanSrc = source.path.trim(*charArrayOf())
        val cleanDest = targetPath.trim(*charArrayOf())
        if (cleanSrc == cleanDest) return@withContext VaultResult.Success(Unit)

        if (source.isDirectory && cleanDest.startsWith("$cleanSrc/")) {
            return@withContext VaultResult.Error(VaultError.InvalidInput("Cannot move a folder into itself."))
        }

        val res = mutateTreeAtomically(config, "Move $cleanSrc$cleanDest") { items ->
            val entries = mutableListOf<GitHubCreateTreeEntry>()
            if (!source.isDirectory) {
                // Single file move
                val isChunked = source.isChunked || !source.chunkManifestPath.isNullOrBlank() || items.any { it.type == "blob" && it.path == "$cleanSrc.vaultpack" }
                val actualSrcPath = if (isChunked) source.chunkManifestPath ?: "$cleanSrc.vaultpack" else cleanSrc
                val actualDestPath = if (isChunked) "$cleanDest.vaultpack" else cleanDest

                val blob = items.find { it.type == "blob" && it.path == actualSrcPath }
                entries.add(GitHubCreateTreeEntry(actualDestPath, blob?.mode ?: "", "blob", blob?.sha ?: source.sha))
                entries.add(GitHubCreateTreeEntry(actualSrcPath, blob?.mode ?: "", "blob", null))
            } else {
                // Directory move: find all tracked blobs under source prefix
                val srcPrefix = "$cleanSrc/"
                val trackedBlobs = items.filter { it.type == "blob" && it.path.startsWith(srcPrefix) }
                if (trackedBlobs.isEmpty()) {
                    throw IllegalStateException("Folder contains no tracked files to move.")
                }
                trackedBlobs.forEach { blob ->
                    val relative = blob.path.removePrefix(srcPrefix)
                    val newPath = "$cleanDest/$relative"
                    entries.add(GitHubCreateTreeEntry(newPath, blob.mode, "blob", blob.sha))
                    entries.add(GitHubCreateTreeEntry(blob.path, blob.mode, "blob", null))
                }
            }
            entries
        }

        if (res is VaultResult.Success) {
            syncRepositoryTreeInternal(config)
            vaultDao.insertSyncEvent(
                SyncEventEntity(
                    type = "SUCCESS",
                    summary = "Moved $cleanSrc$cleanDest"
                )
            )
        }
        res
    }

    suspend fun copyItems(sources: List<VaultItem>, destinationFolder: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        copyItemsAction(sources, this@GitHubStorageEngine, destinationFolder)
    }

    suspend fun bulkMove(sources: List<VaultItem>, destinationFolder: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        bulkMoveAction(sources, this@GitHubStorageEngine, destinationFolder)
    }

    // Expose Git history to user
    suspend fun getCommitHistory(filePath: String? = null): VaultResult<List<CommitEntry>> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) return@withContext VaultResult.Error(VaultError.InvalidToken())
        
        val res = executeSafely { fetchCommitHistoryCall(this@GitHubStorageEngine, config, filePath) }
        when (res) {
            is VaultResult.Success -> VaultResult.Success(
                res.data.map {
                    CommitEntry(
                        sha = it.sha,
                        message = it.commit.message,
                        authorName = it.commit.author?.name ?: "Vault User",
                        authorDate = it.commit.author?.date ?: ""
                    )
                }
            )
            is VaultResult.Error -> res
        }
    }

}
