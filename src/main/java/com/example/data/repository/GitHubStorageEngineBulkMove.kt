/*
 * Moves a batch of vault items into one destination folder as a single tree mutation. Each moved
 * blob becomes two entries: one at the new path carrying the old sha, and one at the old path with
 * a null sha, which deletes it. A successful result triggers a tree resync and a sync event.
 */
package com.example.data.repository

import com.example.data.local.SyncEventEntity
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult

suspend fun GitHubStorageEngine.bulkMoveAction(
    sources: List<VaultItem>,
    destinationFolder: String
): VaultResult<Unit> {
    if (sources.isEmpty()) return VaultResult.Success(Unit)
    val config = preferencesStore.getRepoConfigSnapshot()
        ?: return VaultResult.Error(VaultError.InvalidInput("No repository connected."))
    // Only the presence of a non-blank token is checked; its value is not used here.
    ensureTokenLoaded()?.takeIf { it.isNotBlank() }
        ?: return VaultResult.Error(VaultError.InvalidToken())
    val cleanDest = destinationFolder.trim()
    val result = mutateTreeAtomically(config, "Move ${sources.size} item(s)") { treeNodes ->
        val entries = mutableListOf<GitHubCreateTreeEntry>()
        sources.forEach { source ->
            val targetPath = FileTypeUtils.joinPath(cleanDest, source.name)
            // An item already in the destination would yield an add and a delete of the same path,
            // so it is skipped.
            if (targetPath == source.path) return@forEach
            if (source.isDirectory) {
                val srcPrefix = source.path.trim() + "/"
                // Example: source "a" has prefix "a/", so a target of "a/b/a" is rejected as a
                // move into itself.
                if (targetPath.startsWith(srcPrefix)) {
                    throw IllegalStateException("Cannot move folder '${source.name}' into itself.")
                }
                val oldFiles = treeNodes.filter { it.type == "blob" && it.path.startsWith(srcPrefix) }
                // Example: with prefix "a/", blob "a/x/y.txt" has suffix "x/y.txt" and is re-added
                // under the target folder.
                oldFiles.forEach { node ->
                    val suffix = node.path.removePrefix(srcPrefix)
                    val newPath = "$targetPath/$suffix"
                    entries += GitHubCreateTreeEntry(path = newPath, mode = node.mode, type = "blob", sha = node.sha)
                    entries += GitHubCreateTreeEntry(path = node.path, mode = node.mode, type = "blob", sha = null)
                }
            } else {
                // A file counts as chunked if it is flagged, if it names a manifest, or if a
                // .vaultpack blob sits beside it in the tree.
                val isChunked = source.isChunked ||
                    !source.chunkManifestPath.isNullOrBlank() ||
                    treeNodes.any { it.type == "blob" && it.path == "${source.path}.vaultpack" }
                if (isChunked) {
                    val oldManifestPath = source.chunkManifestPath ?: "${source.path}.vaultpack"
                    val newManifestPath = "$targetPath.vaultpack"
                    val dataBlob = treeNodes.firstOrNull { it.type == "blob" && it.path == oldManifestPath }
                    // When the blob is missing from the tree, the regular-file mode 100644 and the
                    // item's own sha are used.
                    entries += GitHubCreateTreeEntry(path = newManifestPath, mode = dataBlob?.mode ?: "100644", type = "blob", sha = dataBlob?.sha ?: source.sha)
                    entries += GitHubCreateTreeEntry(path = oldManifestPath, mode = dataBlob?.mode ?: "100644", type = "blob", sha = null)
                } else {
                    val dataBlob = treeNodes.firstOrNull { it.type == "blob" && it.path == source.path }
                    entries += GitHubCreateTreeEntry(path = targetPath, mode = dataBlob?.mode ?: "100644", type = "blob", sha = dataBlob?.sha ?: source.sha)
                    entries += GitHubCreateTreeEntry(path = source.path, mode = dataBlob?.mode ?: "100644", type = "blob", sha = null)
                }
            }
        }
        entries
    }
    return if (result is VaultResult.Success) {
        // Errors skip the resync and the event log and are returned unchanged.
        syncRepositoryTreeInternal(config)
        vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = "Moved ${sources.size} item(s)"))
        result
    } else result
}
