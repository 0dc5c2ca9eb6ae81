/*
 * Keeps a local copy of a remote file tree, plus transfer tasks, pending operations and sync
 * events, in four Room tables. Methods returning Flow re-emit whenever their table changes, while
 * suspend methods run once. The two transactional replace methods read the existing rows first and
 * copy favourite, local cache path and last-opened time onto the incoming listing before deleting
 * and reinserting, so a refresh keeps that local state. Transfer rows are created by
 * upsertTransfer and then changed field by field through the progress, chunk-state and destination
 * updates.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface VaultDao {

    // Files
    @Query("SELECT * FROM cached_files WHERE parentPath = :parentPath ORDER BY isDirectory DESC, name ASC")
    fun observeDirectory(parentPath: String): Flow<List<CachedFileEntity>>

    @Query("SELECT * FROM cached_files WHERE path = :path LIMIT 1")
    suspend fun getFileByPath(path: String): CachedFileEntity?

    @Query("SELECT * FROM cached_files ORDER BY isDirectory DESC, name ASC")
    suspend fun getAllFilesSnapshot(): List<CachedFileEntity>

    @Query("SELECT * FROM cached_files ORDER BY isDirectory DESC, name ASC")
    fun observeAllFiles(): Flow<List<CachedFileEntity>>

    /**
     * Unordered, because it only feeds the path lookup in replaceDirectoryContents.
     */
    @Query("SELECT * FROM cached_files WHERE parentPath = :parentPath")
    suspend fun getDirectorySnapshot(parentPath: String): List<CachedFileEntity>

    /**
     * The query goes into the LIKE pattern as it is, so any % or _ inside it also acts as a
     * wildcard, and an empty query matches every row.
     */
    @Query("SELECT * FROM cached_files WHERE name LIKE '%' || :query || '%' OR path LIKE '%' || :query || '%' ORDER BY isDirectory DESC, name ASC")
    fun searchFiles(query: String): Flow<List<CachedFileEntity>>

    @Query("SELECT * FROM cached_files WHERE isFavorite = 1 ORDER BY isDirectory DESC, name ASC")
    fun observeFavorites(): Flow<List<CachedFileEntity>>

    /**
     * Changes nothing if no row has this path.
     */
    @Query("UPDATE cached_files SET isFavorite = :isFavorite WHERE path = :path")
    suspend fun setFavorite(path: String, isFavorite: Boolean)

    @Query("UPDATE cached_files SET isFavorite = :isFavorite WHERE path IN (:paths)")
    suspend fun setFavoritesBulk(paths: List<String>, isFavorite: Boolean)

    /**
     * Also bumps lastSyncedAt, which moves the row up in observeRecentFiles and observeQuickFolders.
     */
    @Query("UPDATE cached_files SET localCachePath = :localPath, lastSyncedAt = :timestamp WHERE path = :path")
    suspend fun updateLocalCachePath(path: String, localPath: String?, timestamp: Long = System.currentTimeMillis())

    /**
     * Leaves lastSyncedAt untouched, so only the lastOpenedAt-based orderings change.
     */
    @Query("UPDATE cached_files SET lastOpenedAt = :openedAt WHERE path = :path")
    suspend fun markFileOpened(path: String, openedAt: Long = System.currentTimeMillis())

    /**
     * A lastOpenedAt of 0 means never opened, so such rows are left out.
     */
    @Query("SELECT * FROM cached_files WHERE isDirectory = 0 AND lastOpenedAt > 0 ORDER BY lastOpenedAt DESC LIMIT :limit")
    fun observeRecentlyOpenedFiles(limit: Int = 12): Flow<List<CachedFileEntity>>

    /**
     * NULLIF turns a zero lastOpenedAt into null, so COALESCE falls back to lastSyncedAt. A
     * never-opened file with lastSyncedAt 500 sorts at 500, and one opened at 900 sorts at 900.
     * Directories appear only once they have been opened.
     */
    @Query("SELECT * FROM cached_files WHERE isDirectory = 0 OR lastOpenedAt > 0 ORDER BY COALESCE(NULLIF(lastOpenedAt, 0), lastSyncedAt) DESC LIMIT :limit")
    fun observeRecentFiles(limit: Int = 10): Flow<List<CachedFileEntity>>

    /**
     * COALESCE(NULLIF(lastSyncedAt, 0), 0) always yields lastSyncedAt, so folders sort newest-synced
     * first, with name breaking ties.
     */
    @Query("SELECT * FROM cached_files WHERE isDirectory = 1 ORDER BY COALESCE(NULLIF(lastSyncedAt, 0), 0) DESC, name ASC LIMIT :limit")
    fun observeQuickFolders(limit: Int = 8): Flow<List<CachedFileEntity>>

    /**
     * A conflicting row is replaced as a whole, so any field left at its default on the incoming
     * item overwrites the stored value. The replace methods merge before calling this for that
     * reason.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFiles(items: List<CachedFileEntity>)

    /**
     * Removes only direct children, so rows deeper down keep their own parentPath and stay.
     */
    @Query("DELETE FROM cached_files WHERE parentPath = :parentPath")
    suspend fun clearDirectory(parentPath: String)

    /**
     * Matches the path itself and anything under prefix plus '/'. With "/a", the rows "/a", "/a/b"
     * and "/a/b/c" go, but "/ab" stays.
     */
    @Query("DELETE FROM cached_files WHERE path = :path OR path LIKE :prefix || '/%'")
    suspend fun deletePathRecursive(path: String, prefix: String = path)

    @Query("DELETE FROM cached_files")
    suspend fun clearAllFiles()

    @Query("SELECT * FROM transfer_tasks ORDER BY updatedAt DESC")
    fun observeTransfers(): Flow<List<TransferTaskEntity>>

    /**
     * Only RUNNING and QUEUED rows count as active, the same states getRetryableTransfers returns.
     */
    @Query("SELECT COUNT(*) FROM transfer_tasks WHERE status = 'RUNNING' OR status = 'QUEUED'")
    fun observeActiveTransferCount(): Flow<Int>

    @Query("SELECT * FROM transfer_tasks WHERE id = :id LIMIT 1")
    suspend fun getTransferById(id: String): TransferTaskEntity?

    @Query("SELECT * FROM transfer_tasks WHERE status = 'RUNNING' OR status = 'QUEUED'")
    suspend fun getRetryableTransfers(): List<TransferTaskEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTransfer(task: TransferTaskEntity)

    /**
     * Rows in any state other than COMPLETED or FAILED are kept.
     */
    @Query("DELETE FROM transfer_tasks WHERE status = 'COMPLETED' OR status = 'FAILED'")
    suspend fun clearFinishedTransfers()

    @Query("DELETE FROM transfer_tasks")
    suspend fun clearAllTransfers()

    /**
     * The stored sha256Hex is kept when :sha256Hex is null. Every other listed column is overwritten, so
     * a null error clears any earlier message.
     */
    @Query("UPDATE transfer_tasks SET transferredBytes = :transferred, totalBytes = :total, speedBytesPerSec = :speedBytesPerSec, status = :status, errorMessage = :error, sha256Hex = COALESCE(:sha256Hex, sha256Hex), updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateTransferProgress(
        id: String,
        transferred: Long,
        total: Long,
        speedBytesPerSec: Long = 0,
        status: String,
        error: String? = null,
        sha256Hex: String? = null,
        updatedAt: Long = System.currentTimeMillis()
    )

    @Query("UPDATE transfer_tasks SET chunkStateJson = :chunkStateJson, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateTransferChunkState(id: String, chunkStateJson: String, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE transfer_tasks SET fileName = :fileName, localUriOrPath = :localUriOrPath, destinationUri = :destinationUri, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateTransferDestination(
        id: String,
        fileName: String,
        localUriOrPath: String?,
        destinationUri: String?,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Oldest first, so the head of the list is the earliest queued operation.
     */
    @Query("SELECT * FROM pending_ops ORDER BY createdAt ASC")
    fun observePendingOps(): Flow<List<PendingOpEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingOp(op: PendingOpEntity)

    @Query("SELECT * FROM pending_ops ORDER BY createdAt ASC")
    suspend fun getPendingOpsSnapshot(): List<PendingOpEntity>

    @Query("DELETE FROM pending_ops WHERE id = :id")
    suspend fun deletePendingOp(id: String)

    @Query("DELETE FROM pending_ops")
    suspend fun clearPendingOps()

    @Query("SELECT * FROM sync_events ORDER BY timestamp DESC")
    fun observeSyncEvents(): Flow<List<SyncEventEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncEvent(event: SyncEventEntity)

    @Query("DELETE FROM sync_events")
    suspend fun clearSyncEvents()

    /**
     * The read, delete and insert run as one transaction, so the merge cannot race another write
     * to the same directory.
     */
    @Transaction
    suspend fun replaceDirectoryContents(parentPath: String, items: List<CachedFileEntity>) {
        val existingByPath = getDirectorySnapshot(parentPath).associateBy { it.path }
        val merged = items.map { incoming ->
            val existing = existingByPath[incoming.path]
            // The merge keeps a favourite if either side has one, prefers the incoming cache path,
            // and keeps the later open time. Existing (favourite, "/c/x", 900) merged with
            // incoming (no favourite, null, 0) gives (favourite, "/c/x", 900).
            if (existing == null) {
                incoming
            } else {
                incoming.copy(
                    isFavorite = incoming.isFavorite || existing.isFavorite,
                    localCachePath = incoming.localCachePath ?: existing.localCachePath,
                    lastOpenedAt = maxOf(incoming.lastOpenedAt, existing.lastOpenedAt)
                )
            }
        }
        // Children missing from items are dropped here, along with their favourites and cache
        // paths.
        clearDirectory(parentPath)
        // An empty listing just leaves the directory empty.
        if (merged.isNotEmpty()) {
            upsertFiles(merged)
        }
    }

    /**
     * Same merge as replaceDirectoryContents, but over the whole table, so any path missing from
     * items is deleted wherever it sits.
     */
    @Transaction
    suspend fun replaceAllTree(items: List<CachedFileEntity>) {
        val existingByPath = getAllFilesSnapshot().associateBy { it.path }
        val merged = items.map { incoming ->
            val existing = existingByPath[incoming.path]
            if (existing == null) {
                incoming
            } else {
                incoming.copy(
                    isFavorite = incoming.isFavorite || existing.isFavorite,
                    localCachePath = incoming.localCachePath ?: existing.localCachePath,
                    lastOpenedAt = maxOf(incoming.lastOpenedAt, existing.lastOpenedAt)
                )
            }
        }
        clearAllFiles()
        if (merged.isNotEmpty()) {
            upsertFiles(merged)
        }
    }
}
