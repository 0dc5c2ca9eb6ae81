/*
 * Deletes vault items from the connected GitHub repository and then from the local database,
 * logging a success event. A lone plain file is removed through the contents API using its known
 * sha. Anything else goes through mutateTreeAtomically, whose callback turns the current tree
 * nodes into delete entries with a null sha. Chunked items first have their manifests fetched so
 * their chunk folders are removed too. Local rows change only after the remote delete succeeds.
 */
package com.example.data.repository

import com.example.data.local.SyncEventEntity
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.data.remote.GitHubDeleteContentRequest
import com.example.data.remote.GitHubTreeNode
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.IOException
import java.util.concurrent.CancellationException

suspend fun GitHubStorageEngine.deleteItemsAction(items: List<VaultItem>): VaultResult<Unit> {
        if (items.isEmpty()) return VaultResult.Success(Unit)

        val config = preferencesStore.getRepoConfigSnapshot() ?: return VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) return VaultResult.Error(VaultError.InvalidToken())

        // A single plain file can be removed through the contents API without rewriting the tree.
        if (items.size == 1 && !items.first().isDirectory && !items.first().isChunked && items.first().chunkManifestPath == null) {
            val item = items.first()
            return try {
                val response = apiService.deleteContent(
                    config.owner,
                    config.repo,
                    encodePathSegments(item.path),
                    GitHubDeleteContentRequest("Delete ${item.name}", item.sha, config.defaultBranch),
                )
                when {
                    // A 409 is reported as a conflict on this path rather than as a general HTTP
                    // failure.
                    response.code() == 409 -> VaultResult.Error(VaultError.ConflictDetected(item.path))
                    !response.isSuccessful -> VaultResult.Error(mapHttpFailure(response))
                    else -> {
                        vaultDao.deletePathRecursive(item.path)
                        vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = "Deleted ${item.path}"))
                        VaultResult.Success(Unit)
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels instead of turning into
                // an Unknown error below.
                throw exception
            } catch (unused: IOException) {
                VaultResult.Error(VaultError.NetworkUnavailable())
            } catch (exception: Exception) {
                VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(exception.message)))
            }
        }

        // Only non-directory chunked items yield a prefix: an uploadId of abc gives
        // .vault_chunks/abc/, while a missing manifest or blank uploadId gives nothing.
        val deleteChunkPrefixes = items.mapNotNull { item ->
            if (item.isDirectory || !(item.isChunked || item.chunkManifestPath != null)) return@mapNotNull null
            fetchChunkManifest(config, item.sha, item.chunkManifestPath)?.uploadId?.takeIf { it.isNotBlank() }?.let { ".vault_chunks/$it/" }
        }
        val message = if (items.size == 1) "Delete ${items.first().name}" else "Delete ${items.size} items"
        val tree = mutateTreeAtomically(config, message) { treeNodes: List<GitHubTreeNode> ->
            val deletes = mutableListOf<GitHubCreateTreeEntry>()
            // Keeps each path to one delete entry even when items overlap, such as a folder and a
            // file inside it.
            val handledPaths = linkedSetOf<String>()
            fun markDelete(node: GitHubTreeNode) {
                if (handledPaths.add(node.path)) {
                    deletes += GitHubCreateTreeEntry(node.path, node.mode, "blob", null)
                }
            }
            items.forEach { item ->
                if (item.isDirectory) {
                    // A path of /docs/ becomes docs/, which matches docs/a.txt but not
                    // docs2/a.txt.
                    val prefix = item.path.trim('/') + "/"
                    treeNodes.filter { it.type == "blob" && it.path.startsWith(prefix) }.forEach(::markDelete)
                } else {
                    // A chunked item at notes can be stored as notes, its manifest path, or
                    // notes.vaultpack, and every one present is deleted.
                    val wantedPaths = listOfNotNull(
                        item.path,
                        item.chunkManifestPath,
                        item.path.takeIf { item.isChunked }?.let { "$it.vaultpack" },
                    ).toSet()
                    treeNodes.filter { it.type == "blob" && it.path in wantedPaths }.forEach(::markDelete)
                    // If none of those paths are in the tree, one entry is still sent for the
                    // manifest path or item path with the regular file mode.
                    if (wantedPaths.none { path -> treeNodes.any { it.path == path } }) {
                        val fallbackPath = item.chunkManifestPath ?: item.path
                        if (handledPaths.add(fallbackPath)) {
                            deletes += GitHubCreateTreeEntry(fallbackPath, "100644", "blob", null)
                        }
                    }
                }
            }
            deleteChunkPrefixes.forEach { prefix ->
                treeNodes.filter { it.type == "blob" && it.path.startsWith(prefix) }.forEach(::markDelete)
            }
            deletes
        }
        // A failed tree update returns early and leaves local rows untouched.
        if (tree !is VaultResult.Success) return tree
        items.forEach { vaultDao.deletePathRecursive(it.path) }
        vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = message))
        return tree
    }
