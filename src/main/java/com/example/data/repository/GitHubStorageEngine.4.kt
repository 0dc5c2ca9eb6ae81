/*
 * Mirrors a GitHub repository's file tree into the local vault cache and records the outcome in
 * preferences and the sync-event log. The sync walks repository info, branch ref, head commit and
 * tree in that order, because each request needs the SHA returned by the one before. Tree nodes
 * become CachedFileEntity rows: bookkeeping entries are dropped and each .vaultpack manifest
 * becomes one logical chunked file. Failures become VaultResult.Error and are logged, except
 * coroutine cancellation, which is rethrown.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.IOException
import java.util.concurrent.CancellationException

class GitHubStorageEngine(
    val preferencesStore: PreferencesStore,
    val vaultDao: VaultDao
) {
    suspend fun syncRepositoryTreeInternal(config: RepoConfig): VaultResult<Unit> {
        return try {
            val repoInfoRes = executeSafely { apiService.getRepository(config.owner, config.repo) }
            // A failed repository-info call does not stop the sync; the size stored in the config
            // is used instead.
            val repoSizeKb = when (repoInfoRes) {
                is VaultResult.Success -> repoInfoRes.data.size
                else -> config.repoSizeKb
            }

            val branchRes = apiService.getBranchRef(config.owner, config.repo, encodePathSegments(config.defaultBranch))
            // A 404 or 409 on the branch ref counts as an empty repository. The sync meta is saved
            // with a null head SHA, every cached file is cleared, and the call returns success.
            if (branchRes.code() == 404 || branchRes.code() == 409) {
                preferencesStore.updateSyncMeta(System.currentTimeMillis(), null, "Synced (Empty repository)", true, repoSizeKb)
                vaultDao.clearAllFiles()
                return VaultResult.Success(Unit)
            }

            // Other HTTP failures are mapped to a VaultError and logged as an ERROR event before
            // returning.
            if (!branchRes.isSuccessful) {
                val error = mapHttpFailure(branchRes)
                vaultDao.insertSyncEvent(SyncEventEntity(type = "ERROR", message = error.userMessage))
                return VaultResult.Error(error)
            }

            // A ref body with no SHA returns an error without writing any sync event.
            val headSha = branchRes.body()?.gitObject?.sha ?: return VaultResult.Error(VaultError.Unknown("Missing branch head SHA."))
            val commitRes = executeSafely { apiService.getGitCommit(config.owner, config.repo, headSha) }
            if (commitRes is VaultResult.Error) return commitRes
            val commitBody = (commitRes as VaultResult.Success).data
            val treeSha = commitBody.tree.sha

            // The final argument 1 asks for the recursive tree of the whole commit.
            val treeRes = executeSafely { apiService.getGitTree(config.owner, config.repo, treeSha, 1) }
            if (treeRes is VaultResult.Error) return treeRes
            val treeBody = (treeRes as VaultResult.Success).data

            // When the tree is truncated, the root is listed instead, and the cache rows are not
            // replaced below.
            if (treeBody.truncated) {
                // Recursive tree is truncated: list the root directory instead
                listDirectory("")
            } else {
                val now = System.currentTimeMillis()
                // The snapshot is keyed by path so that logical sizes already known for chunked
                // files can be reused without fetching their manifests again.
                val existingByPath = vaultDao.getAllFilesSnapshot().associateBy { it.path }

                val entities = mutableListOf<CachedFileEntity>()
                treeBody.tree.forEach { node ->
                    val nodePath = node.path
                    // .keep placeholders and anything under .vault_chunks never become cache rows.
                    if (nodePath.endsWith("/.keep") || nodePath == ".keep") return@forEach
                    if (nodePath == ".vault_chunks" || nodePath.startsWith(".vault_chunks/")) return@forEach

                    val isDir = node.type == "tree"
                    // For example, "docs/big.pdf.vaultpack" is stored as path "docs/big.pdf" with
                    // name "big.pdf", and chunkManifestPath keeps the real node path.
                    if (!isDir && nodePath.endsWith(".vaultpack")) {
                        val logicalPath = nodePath.removeSuffix(".vaultpack")
                        val logicalName = logicalPath.substringAfterLast('/')
                        val existing = existingByPath[logicalPath]
                        // The cached size is reused only for a chunked row with the same SHA and a
                        // positive size. Otherwise the size comes from the manifest's
                        // originalSize, then the node's size, then 0.
                        val logicalSize = if (
                            existing != null &&
                            existing.isChunked &&
                            existing.sha == node.sha &&
                            existing.sizeBytes > 0L
                        ) {
                            existing.sizeBytes
                        } else {
                            fetchChunkManifest(config, node.sha)?.originalSize ?: (node.size ?: 0L)
                        }

                        entities.add(
                            CachedFileEntity(
                                path = logicalPath,
                                name = logicalName,
                                parentPath = FileTypeUtils.parentOf(logicalPath),
                                isDirectory = false,
                                sizeBytes = logicalSize,
                                sha = node.sha,
                                type = FileTypeUtils.classify(logicalName, false).name,
                                extension = FileTypeUtils.extensionOf(logicalName),
                                lastSynced = now,
                                isChunked = true,
                                chunkManifestPath = nodePath
                            )
                        )
                    } else {
                        // Directories get an empty extension; files get the extension of their own
                        // name.
                        val name = nodePath.substringAfterLast('/')
                        entities.add(
                            CachedFileEntity(
                                path = nodePath,
                                name = name,
                                parentPath = FileTypeUtils.parentOf(nodePath),
                                isDirectory = isDir,
                                sizeBytes = node.size ?: 0L,
                                sha = node.sha,
                                type = FileTypeUtils.classify(name, isDir).name,
                                extension = if (isDir) "" else FileTypeUtils.extensionOf(name),
                                lastSynced = now
                            )
                        )
                    }
                }
                // The whole list is written in one call, so paths that are gone from the tree do
                // not stay in the cache.
                vaultDao.replaceAllTree(entities)
            }

            // The head SHA is saved as the synced revision, and the log message shows only its
            // first 7 characters.
            preferencesStore.updateSyncMeta(System.currentTimeMillis(), headSha, "Synced successfully", false, repoSizeKb)
            vaultDao.insertSyncEvent(SyncEventEntity(type = "SUCCESS", message = "Synced successfully (${headSha.take(7)})"))
            VaultResult.Success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not recorded as a failed
            // sync.
            throw e
        } catch (e: IOException) {
            // Any IOException is reported as the network being unavailable, whatever its message.
            vaultDao.insertSyncEvent(SyncEventEntity(type = "ERROR", message = "Network unavailable during sync"))
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: Exception) {
            // The exception message is sanitized before it is logged or returned, and "Sync
            // failed." is used when nothing is left.
            val safeMsg = TokenSanitizer.sanitize(e.message)
            vaultDao.insertSyncEvent(SyncEventEntity(type = "ERROR", message = safeMsg.ifEmpty { "Sync failed." }))
            VaultResult.Error(VaultError.Unknown(safeMsg.ifEmpty { "Sync failed." }))
        }
    }

}
