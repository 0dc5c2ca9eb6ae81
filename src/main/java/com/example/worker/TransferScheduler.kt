/*
 * Queues a batch of content URIs as upload tasks, running the whole job on the IO dispatcher.
 * enqueueUploads first asks the quota coordinator whether uploads are allowed. For each URI it
 * then reads the metadata, reserves quota, copies the bytes to a temp file and reserves again with
 * the staged size, collecting the results in a pending list. Only after every URI has succeeded
 * does it store a QUEUED TransferTaskEntity for each entry and enqueue work for it. A failure on
 * any URI therefore returns an error before any task is stored.
 */
package com.example.worker

import android.net.Uri
import com.example.data.local.LocalCacheManager
import com.example.data.local.StagedLocalFile
import com.example.data.local.TransferTaskEntity
import com.example.data.local.VaultDao
import com.example.data.repository.StorageQuotaCoordinator
import com.example.data.repository.VaultOperationType
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class TransferScheduler(
    private val vaultDao: VaultDao,
    private val quotaCoordinator: StorageQuotaCoordinator,
    private val cacheManager: LocalCacheManager,
) {

    /**
     * Returns the created tasks in input order. An empty uris list succeeds at once without
     * consulting the quota coordinator.
     */
    suspend fun enqueueUploads(
        uris: List<Uri>,
        replaceFileName: String?,
        targetDirectory: String,
        allowOverwrite: Boolean,
        expectedSha: String?,
    ): VaultResult<List<TransferTaskEntity>> = withContext(Dispatchers.IO) {
        if (uris.isEmpty()) return@withContext VaultResult.Success(emptyList())

        when (val opCheck = quotaCoordinator.checkOperationAllowed(VaultOperationType.UPLOAD)) {
            is VaultResult.Error -> return@withContext opCheck
            is VaultResult.Success -> Unit
        }

        // Each entry: task id, staged file, remote path
        val pending = mutableListOf<Triple<String, StagedLocalFile, String>>()

        try {
            for (uri in uris) {
                val meta = runCatching { cacheManager.inspectContentUriMeta(uri) }
                    .getOrElse {
                        cleanupStaged(pending)
                        return@withContext VaultResult.Error(VaultError.Unknown(it.message ?: "Failed to read selected file."))
                    }
                val preName = replaceFileName ?: meta.displayName
                val preRemotePath = FileTypeUtils.joinPath(targetDirectory, preName)

                // Reserve before staging bytes when the size is known up front.
                val taskId = UUID.randomUUID().toString()
                // The size of a file already at the target path counts toward the reservation only
                // when overwriting is allowed or a checksum is expected. For example, replacing a
                // 3 MB file with a 5 MB one passes 3 MB as the existing size. Slashes at both ends
                // of the path are trimmed before the lookup.
                val existingForReserve = when {
                    allowOverwrite || expectedSha != null ->
                        vaultDao.getFileByPath(preRemotePath.trim('/'))?.sizeBytes ?: 0L
                    else -> 0L
                }

                // A negative metadata size means the size is unknown, so the early reservation is
                // skipped and only the reservation after staging runs.
                if (meta.sizeBytes >= 0) {
                    val preReserve = quotaCoordinator.reserveForUpload(taskId, preName, meta.sizeBytes, existingForReserve)
                    if (preReserve is VaultResult.Error) {
                        cleanupStaged(pending)
                        return@withContext preReserve
                    }
                }

                val stagedResult = runCatching { cacheManager.stageContentUriToTemp(uri) }
                    .getOrElse { e ->
                        quotaCoordinator.releaseReservation(taskId)
                        cleanupStaged(pending)
                        return@withContext VaultResult.Error(VaultError.Unknown(e.message ?: "Failed to read selected file."))
                    }
                val staged = stagedResult
                val fileName = replaceFileName ?: staged.displayName
                val remotePath = FileTypeUtils.joinPath(targetDirectory, fileName)

                // Reserves again under the same task id, this time with the staged byte count and
                // the staged file's name, which may differ from the metadata values.
                val reserveRes = quotaCoordinator.reserveForUpload(taskId, fileName, staged.sizeBytes, existingForReserve)
                if (reserveRes is VaultResult.Error) {
                    quotaCoordinator.releaseReservation(taskId)
                    staged.file.delete()
                    cleanupStaged(pending)
                    return@withContext reserveRes
                }

                // Nothing is persisted inside this loop, so an early return here leaves no task
                // rows in the DAO.
                pending.add(Triple(taskId, staged, remotePath))
            }

            val created = mutableListOf<TransferTaskEntity>()
            // replaceFileName applies to every URI, so with several URIs all tasks get the same
            // remote path.
            for ((taskId, staged, remotePath) in pending) {
                val fileName = replaceFileName ?: staged.displayName
                val task = TransferTaskEntity(
                    id = taskId,
                    direction = "UPLOAD",
                    remotePath = remotePath,
                    displayName = fileName,
                    localTempPath = staged.file.absolutePath,
                    sizeBytes = staged.sizeBytes.coerceAtLeast(0L),
                    status = "QUEUED",
                    expectedSha256 = expectedSha,
                )
                vaultDao.upsertTransfer(task)
                enqueueWork(taskId, allowOverwrite)
                created.add(task)
            }
            return@withContext VaultResult.Success(created)
        } catch (e: Exception) {
            cleanupStaged(pending)
            return@withContext VaultResult.Error(VaultError.Unknown(e.message ?: "Failed to queue uploads."))
        }
    }

}
