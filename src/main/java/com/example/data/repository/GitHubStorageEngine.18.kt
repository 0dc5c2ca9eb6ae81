/*
 * Creates a folder in the connected repository by uploading an empty placeholder file, then
 * records the folder in the local cache and sync log; deletion hands off to a shared action. Both
 * operations run on Dispatchers.IO. In createFolder, a missing repository is reported before a
 * missing token, the upload must succeed before any cache write, and the temp file is removed on
 * every exit path.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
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

    suspend fun createFolder(folderPath: String): VaultResult<VaultItem> =
        withContext(Dispatchers.IO) {
            val config = preferencesStore.getRepoConfigSnapshot()
            if (config == null) {
                return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
            }
            val token = ensureTokenLoaded()
            if (token.isNullOrBlank()) {
                return@withContext VaultResult.Error(VaultError.InvalidToken())
            }

            // Leading and trailing slashes are stripped, so "/docs/notes/" becomes "docs/notes",
            // giving the folder name "notes" below; an input without slashes is used as-is.
            val cleanFolder = folderPath.trim('/')
            // Create a placeholder hidden file to force folder creation in GitHub tree
            val keepPath = FileTypeUtils.joinPath(cleanFolder, ".keep")

            // Write an empty temp content file for the placeholder
            val keepFile = cacheManager.createTempFile("keep_", ".tmp")
            try {
                keepFile.writeText("", Charsets.UTF_8)

                val uploadRes = uploadFileStreamed(
                    keepPath,
                    keepFile,
                    null,
                    true,
                    "Create folder $cleanFolder"
                )

                // Returning here skips every cache and sync-log write, but the finally block still
                // removes the temp file.
                if (uploadRes is VaultResult.Error) return@withContext uploadRes

                // Remove the placeholder from the cache so it doesn't clutter listings
                vaultDao.deletePathRecursive(keepPath)

                // Build the new folder item and record it in the cache
                val folderEntity = CachedFileEntity(
                    remotePath = cleanFolder,
                    name = cleanFolder.substringAfterLast('/'),
                    parentPath = FileTypeUtils.parentOf(cleanFolder),
                    isDirectory = true,
                    size = 0,
                    sha = "",
                    fileType = "FOLDER",
                    lastModifiedDevice = "",
                    lastModifiedTime = System.currentTimeMillis()
                )
                // The folder entry has an empty sha and zero size, and it is written before the
                // success event is logged.
                vaultDao.upsertFiles(listOf(folderEntity))
                vaultDao.insertSyncEvent(
                    SyncEventEntity(
                        message = "Created folder $cleanFolder",
                        status = "SUCCESS"
                    )
                )

                VaultResult.Success(folderEntity.toDomain())
            } finally {
                if (keepFile.exists()) {
                    keepFile.delete()
                }
            }
        }

    suspend fun deleteItems(items: List<VaultItem>): VaultResult<Unit> =
        withContext(Dispatchers.IO) {
            // The engine passes itself in, and the action runs inside this IO context.
            deleteItemsAction(items, this@GitHubStorageEngine)
        }

}
