/*
 * Copies vault items inside the repository by pointing new tree entries at existing blob SHAs, so
 * no file content is uploaded or downloaded. mutateTreeAtomically passes the current tree nodes to
 * the lambda, which returns the entries to add, and the whole change becomes one commit. After a
 * successful commit the local tree is synced and a SUCCESS event is recorded; on failure the error
 * result is returned and nothing local changes. It needs a connected repository and a loaded
 * token, which it checks before any commit.
 */
package com.example.data.repository

import com.example.data.local.SyncEventEntity
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult

/**
 * Copies [sources] to [destinationFolder] by duplicating their blobs in a single atomic commit.
 */
suspend fun GitHubStorageEngine.copyItemsInternal(
    sources: List<VaultItem>,
    destinationFolder: String,
): VaultResult<Unit> {
    // An empty selection succeeds without loading config or making a commit.
    if (sources.isEmpty()) return VaultResult.Success(Unit)
    val config = preferencesStore.getRepoConfigSnapshot()
        ?: return VaultResult.Error(VaultError.InvalidInput("No repository connected."))
    val token = ensureTokenLoaded()
    if (token.isNullOrBlank()) return VaultResult.Error(VaultError.InvalidToken())

    val dest = destinationFolder.trim(*charArrayOf())
    val result = mutateTreeAtomically(
        config = config,
        commitMessage = "Copy ${sources.size} item(s) to ${if (dest.isEmpty()) "root" else dest}",
    ) { currentNodes ->
        val entries = mutableListOf<GitHubCreateTreeEntry>()
        // Only blobs are listed, because Git rebuilds folder trees from the entry paths. As a
        // result, a folder with no blob under it produces no entries.
        sources.forEach { src ->
            if (src.isDirectory) {
                val srcPrefix = src.path.trim(*charArrayOf()) + "/"
                val folderName = src.name
                val newFolderPath = FileTypeUtils.joinPath(dest, folderName)
                // Every blob under the source folder keeps its SHA and mode, and only its path
                // prefix changes, so nested files keep their relative layout under the new folder.
                val nodes = currentNodes.filter { it.type == "blob" && it.path.startsWith(srcPrefix) }
                nodes.forEach { node ->
                    val relativePart = node.path.removePrefix(srcPrefix)
                    val newPath = "$newFolderPath/$relativePart"
                    entries.add(GitHubCreateTreeEntry(newPath, node.mode, "blob", node.sha))
                }
            } else {
                val destPath = FileTypeUtils.joinPath(dest, src.name)
                // Ensure we don't overwrite source if copying inside same folder
                val finalDestPath = if (destPath == src.path) {
                    // Only a file copied onto its own path gets the _copy suffix before its
                    // extension. For "report.pdf" the base is "report"; a name with no dot keeps
                    // its whole name as the base.
                    val baseName = src.name.substringBeforeLast('.', src.name)
                    val ext = FileTypeUtils.extensionOf(src.name)
                    val copyName = if (ext.isEmpty()) "${baseName}_copy" else "${baseName}_copy.$ext"
                    FileTypeUtils.joinPath(dest, copyName)
                } else destPath

                // Must follow VaultPack chunked logic if applicable
                val isChunked = src.isChunked || src.chunkManifestPath?.isNotBlank() == true ||
                        currentNodes.any { it.type == "blob" && it.path == "${src.path}.vaultpack" }

                // A chunked file is stored as a .vaultpack manifest blob, so that blob is the one
                // copied. The target gets the same suffix, which keeps the copy readable by the
                // chunked logic.
                val sourcePathInGit = if (isChunked) {
                    src.chunkManifestPath ?: "${src.path}.vaultpack"
                } else {
                    src.path
                }
                val targetPathInGit = if (isChunked) {
                    "$finalDestPath.vaultpack"
                } else {
                    finalDestPath
                }

                val node = currentNodes.firstOrNull { it.type == "blob" && it.path == sourcePathInGit }
                // When the path is not in the current tree, the item's own SHA is used, and the
                // mode falls back to "100644", Git's regular-file mode.
                val sha = node?.sha ?: src.sha
                val mode = node?.mode ?: "100644"
                entries.add(GitHubCreateTreeEntry(targetPathInGit, mode, "blob", sha))
            }
        }
        entries
    }
    if (result is VaultResult.Success) {
        // Runs only after a successful commit, so the local index reflects the new files before
        // the event is logged.
        syncRepositoryTreeInternal(config)
        vaultDao.insertSyncEvent(
            SyncEventEntity(
                status = "SUCCESS",
                message = "Copied ${sources.size} item(s)",
            )
        )
    }
    return result
}
