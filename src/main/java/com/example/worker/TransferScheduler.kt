/*
 * Turns transfer requests into stored task rows plus WorkManager jobs that TransferWorker runs by
 * task id. Uploads first copy each source into the private cache and reserve quota. Only then are
 * rows written and jobs enqueued. Downloads only ask the quota coordinator whether the operation
 * is allowed. Retry, cancel and clear work on rows already stored. One random UUID ties together
 * the row, the quota reservation and the unique work name "transfer_<id>", so all three are
 * created and released by that same id.
 *
 * Queues a batch of content URIs as upload tasks, running the whole job on the IO dispatcher.
 * enqueueUploads first asks the quota coordinator whether uploads are allowed. For each URI it
 * then reads the metadata, reserves quota, copies the bytes to a temp file and reserves again with
 * the staged size, collecting the results in a pending list. Only after every URI has succeeded
 * does it store a QUEUED TransferTaskEntity for each entry and enqueue work for it. A failure on
 * any URI therefore returns an error before any task is stored.
 */
package com.example.worker

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.data.local.LocalCacheManager
import com.example.data.local.StagedLocalFile
import com.example.data.local.TransferStatus
import com.example.data.local.TransferTaskEntity
import com.example.data.local.VaultDao
import com.example.data.repository.StorageQuotaCoordinator
import com.example.data.repository.VaultOperationType
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Every public method switches to Dispatchers.IO for its database, file and WorkManager calls.
 */
class TransferScheduler(
    private val context: Context,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager,
    private val quotaCoordinator: StorageQuotaCoordinator
) {
    /**
     * Resolved on first use, so building the scheduler does not touch WorkManager; only
     * enqueueWork and cancelTransfer read it.
     */
    private val workManager: WorkManager by lazy { 
        WorkManager.getInstance(context) 
    }

    // Enqueue single or batch uploads
    /**
     * Returns the created tasks in input order. An empty uris list succeeds at once without
     * consulting the quota coordinator.
     */
    suspend fun enqueueUploads(
        uris: List<Uri>,
        targetDirectory: String,
        replaceFileName: String? = null,
        expectedSha: String? = null,
        allowOverwrite: Boolean = false
    ): VaultResult<List<TransferTaskEntity>> = withContext(Dispatchers.IO) {
        if (uris.isEmpty()) return@withContext VaultResult.Success(emptyList())

        when (val opCheck = quotaCoordinator.checkOperationAllowed(VaultOperationType.UPLOAD)) {
            is VaultResult.Error -> return@withContext opCheck
            is VaultResult.Success -> Unit
        }

        // Each entry: task id, staged file, remote path
        val pending = mutableListOf<Triple<String, StagedLocalFile, String>>()
        val created = mutableListOf<TransferTaskEntity>()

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

                val staged = runCatching { cacheManager.stageContentUriToTemp(uri) }
                    .getOrElse { e ->
                        quotaCoordinator.releaseReservation(taskId)
                        cleanupStaged(pending)
                        return@withContext VaultResult.Error(VaultError.Unknown(e.message ?: "Failed to read selected file."))
                    }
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

            // replaceFileName applies to every URI, so with several URIs all tasks get the same
            // remote path.
            for ((taskId, staged, remotePath) in pending) {
                val fileName = replaceFileName ?: staged.displayName
                val task = TransferTaskEntity(
                    id = taskId,
                    direction = "UPLOAD",
                    remotePath = remotePath,
                    fileName = fileName,
                    localUriOrPath = staged.file.absolutePath,
                    totalBytes = staged.sizeBytes.coerceAtLeast(0L),
                    status = "QUEUED",
                    expectedSha = expectedSha,
                )
                vaultDao.upsertTransfer(task)
                enqueueWork(taskId, allowOverwrite)
                created.add(task)
            }
            return@withContext VaultResult.Success(created)
        } catch (e: Exception) {
            // Tasks already stored and queued keep their staged files and reservations.
            cleanupStaged(pending.filter { (taskId) -> created.none { it.id == taskId } })
            return@withContext VaultResult.Error(VaultError.Unknown(e.message ?: "Failed to queue uploads."))
        }
    }

    // Releases the quota reservations and deletes the staged copies
    private suspend fun cleanupStaged(stagedList: List<Triple<String, StagedLocalFile, String>>) {
        // Only reservations and staged files are undone here; rows or jobs created before an
        // exception are left as they are.
        for ((taskId, staged, _) in stagedList) {
            quotaCoordinator.releaseReservation(taskId)
            if (staged.file.exists()) staged.file.delete()
        }
    }

    // Enqueue single download
    suspend fun enqueueDownload(item: VaultItem, destinationUri: Uri? = null): VaultResult<TransferTaskEntity> = withContext(Dispatchers.IO) {
        // Quota check
        val check = quotaCoordinator.checkOperationAllowed(VaultOperationType.DOWNLOAD)
        // A refused download returns before any row or job exists.
        if (check is VaultResult.Error) return@withContext check

        val status = cacheManager.getDownloadStorageStatus()
        val taskId = UUID.randomUUID().toString()
        
        // An explicit destination uri wins; otherwise the cache manager's effective download path
        // is used, so localUriOrPath holds either a uri string or a file path.
        val targetPath = destinationUri?.toString() ?: status.effectivePath
        
        // Downloads skip the STAGED step and start as QUEUED. A negative item size is stored as 0
        // total bytes.
        val transferEntity = TransferTaskEntity(
            id = taskId,
            direction = "DOWNLOAD",
            remotePath = item.path,
            fileName = item.name,
            localUriOrPath = targetPath,
            destinationUri = destinationUri?.toString(),
            totalBytes = item.sizeBytes.coerceAtLeast(0),
            status = "QUEUED",
            expectedSha = item.sha
        )
        
        vaultDao.upsertTransfer(transferEntity)
        enqueueWork(taskId, false)
        VaultResult.Success(transferEntity)
    }

    // Enqueue bulk downloads
    suspend fun enqueueBulkDownload(items: List<VaultItem>): VaultResult<Int> = withContext(Dispatchers.IO) {
        val check = quotaCoordinator.checkOperationAllowed(VaultOperationType.DOWNLOAD)
        // This check returns before any item is touched; enqueueDownload repeats the same check
        // for each item.
        if (check is VaultResult.Error) return@withContext check

        var queuedCount = 0
        // Directories are skipped and a failed item does not stop the loop. For ten files with two
        // failures, the result is Success(8).
        for (item in items.filter { !it.isDirectory }) {
            val res = enqueueDownload(item, null)
            if (res is VaultResult.Success) queuedCount++
        }
        VaultResult.Success(queuedCount)
    }

    // Retry an existing task
    suspend fun retryTransfer(taskId: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        // An unknown task id is treated as success and nothing is changed.
        val entity = vaultDao.getTransferById(taskId) ?: return@withContext VaultResult.Success(Unit)
        
        if (entity.direction == "UPLOAD") {
            val file = File(entity.localUriOrPath)
            // A retry needs the staged copy written by enqueueUploads. If it is gone, the task is
            // marked FAILED rather than re-queued.
            if (!file.exists()) {
                vaultDao.updateTransferProgress(
                    id = taskId,
                    transferred = 0L,
                    total = entity.totalBytes,
                    status = "FAILED",
                    error = "Source file expired from temp staging. Please re-select the file."
                )
                return@withContext VaultResult.Error(VaultError.InvalidInput("Source file expired from temp staging."))
            }
            
            // Reserving quota on retry for uploads
            var existingBytes = 0L
            // A non-null expectedSha is what marks a stored upload as an overwrite here. The same
            // flag later becomes allowOverwrite for the job.
            if (entity.expectedSha != null) {
                // Find if it's an overwrite from DB
                val cleanPath = entity.remotePath.trim('/')
                val existingEntity = vaultDao.getFileByPath(cleanPath)
                if (existingEntity != null) existingBytes = existingEntity.sizeBytes
            }
            
            // The reservation uses the staged file's current length rather than the stored
            // totalBytes.
            val reserveRes = quotaCoordinator.reserveForUpload(
                reservationKey = taskId,
                fileName = entity.fileName,
                newBytes = file.length(),
                replacingExistingBytes = existingBytes
            )
            if (reserveRes is VaultResult.Error) {
                vaultDao.updateTransferProgress(
                    id = taskId,
                    transferred = 0L,
                    total = entity.totalBytes,
                    status = "FAILED",
                    error = reserveRes.error.userMessage
                )
                return@withContext reserveRes
            }
        } else {
            val check = quotaCoordinator.checkOperationAllowed(VaultOperationType.DOWNLOAD)
            if (check is VaultResult.Error) return@withContext check
        }
        
        // Resume from the saved offset when chunk state exists, otherwise start over
        val startBytes = if (entity.chunkStateJson != null && entity.chunkStateJson.isNotBlank()) {
            entity.transferredBytes
        } else 0L

        // With chunk state saved and 4 MB already sent, the row goes back to QUEUED at 4 MB. With
        // no chunk state, it goes back to 0.
        vaultDao.updateTransferProgress(
            id = taskId,
            transferred = startBytes,
            total = entity.totalBytes,
            status = "QUEUED",
            error = null
        )
        
        // The original allowOverwrite flag is not stored on the row, so it is rebuilt from whether
        // an expected hash exists.
        enqueueWork(taskId, allowOverwrite = entity.expectedSha != null)
        VaultResult.Success(Unit)
    }

    // Bulk Retry Failed
    suspend fun retryAllFailed(): Int = withContext(Dispatchers.IO) {
        // Tasks are retried one after another. Failures, such as missing staged files or refused
        // quota, are left out of the returned count.
        val failed = vaultDao.observeTransfers().first().filter { it.status == TransferStatus.FAILED.name }
        var count = 0
        for (task in failed) {
            val res = retryTransfer(task.id)
            if (res is VaultResult.Success) count++
        }
        count
    }

    // Cancel Task
    suspend fun cancelTransfer(taskId: String) {
        withContext(Dispatchers.IO) {
            // The job is cancelled first and its reservation released before the row is marked
            // CANCELLED. The row keeps the bytes already transferred. An unknown id still cancels
            // the work name and releases the reservation.
            workManager.cancelUniqueWork("transfer_$taskId")
            quotaCoordinator.releaseReservation(taskId)
            val entity = vaultDao.getTransferById(taskId)
            if (entity != null) {
                vaultDao.updateTransferProgress(
                    id = taskId,
                    transferred = entity.transferredBytes,
                    total = entity.totalBytes,
                    status = "CANCELLED",
                    error = "Cancelled"
                )
            }
        }
    }

    // Clear finished transfers in queue
    suspend fun clearFinished() {
        withContext(Dispatchers.IO) {
            // Which states count as finished is decided by the DAO query; no jobs or reservations
            // are touched here.
            vaultDao.clearFinishedTransfers()
        }
    }

    // One unique job per task; REPLACE restarts a job that is already scheduled
    private fun enqueueWork(taskId: String, allowOverwrite: Boolean) {
        // Jobs wait until any network connection is available; no other constraint is set.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val inputData = Data.Builder()
            .putString("transfer_task_id", taskId)
            .putBoolean("allow_overwrite", allowOverwrite)
            .build()

        // When the worker asks to retry, WorkManager waits 15 seconds, then about 30, then 60, and
        // so on.
        val workRequest = OneTimeWorkRequest.Builder(TransferWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15, 
                TimeUnit.SECONDS
            )
            .build()

        // cancelTransfer uses this same unique name, so it is the only handle to a task's job.
        workManager.enqueueUniqueWork(
            "transfer_$taskId",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
}
