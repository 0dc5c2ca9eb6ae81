/*
 * Turns transfer requests into stored task rows plus WorkManager jobs that TransferWorker runs by
 * task id. Uploads first copy each source into the private cache and reserve quota. Only then are
 * rows written and jobs enqueued. Downloads only ask the quota coordinator whether the operation
 * is allowed. Retry, cancel and clear work on rows already stored. One random UUID ties together
 * the row, the quota reservation and the unique work name "transfer_<id>", so all three are
 * created and released by that same id.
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
import com.example.data.local.TransferTaskEntity
import com.example.data.local.VaultDao
import com.example.data.repository.StorageQuotaCoordinator
import com.example.data.repository.VaultOperationType
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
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

    // 1. Enqueue single or batch uploads
    suspend fun enqueueUploads(
        uris: List<Uri>, 
        targetDirectory: String,
        replaceFileName: String? = null,
        expectedSha: String? = null,
        allowOverwrite: Boolean = false
    ): VaultResult<List<TransferTaskEntity>> = withContext(Dispatchers.IO) {
        // Holds (task id, staged copy, file name) for each item that has both a staged copy and a
        // reservation, which is exactly what cleanupStaged undoes.
        val stagedList = mutableListOf<Triple<String, StagedLocalFile, String>>()
        
        // All items are staged and reserved before any row is written. If the third of five files
        // fails its quota check, no task rows exist yet and only the first two entries need
        // rolling back.
        try {
            // Phase 1: Quota checks and staging
            for (uri in uris) {
                val staged = cacheManager.stageUriToPrivateCache(uri)
                val taskId = UUID.randomUUID().toString()
                
                // Size of the file being replaced, if any
                var existingBytes = 0L
                if (replaceFileName != null) {
                    // With targetDirectory "/docs/" and replaceFileName "a.txt" this builds
                    // "docs/a.txt"; a blank directory gives just "a.txt". The same path is looked
                    // up for every uri in the batch.
                    val cleanPath = if (targetDirectory.isBlank()) replaceFileName else "${targetDirectory.trim('/')}/$replaceFileName".trim('/')
                    val entity = vaultDao.getFileByPath(cleanPath)
                    if (entity != null) {
                        // When no stored file matches, existingBytes stays 0 and the coordinator
                        // gets the new size with nothing to offset it.
                        existingBytes = entity.sizeBytes
                    }
                }
                
                val reserveRes = quotaCoordinator.reserveForUpload(
                    taskId = taskId,
                    fileName = staged.fileName,
                    newSize = staged.sizeBytes,
                    existingSize = existingBytes
                )
                
                if (reserveRes is VaultResult.Error) {
                    // Rollback already staged files and reservations
                    cleanupStaged(stagedList)
                    // Returning here leaves the loop at once, so later uris are never staged.
                    return@withContext reserveRes
                }
                
                // The name stored for the task is the staged copy's name, not replaceFileName.
                stagedList.add(Triple(taskId, staged, staged.fileName))
            }
            
            // Phase 2: Persistence of DB records
            val insertedTransfers = mutableListOf<TransferTaskEntity>()
            for ((taskId, staged, fileName) in stagedList) {
                // The row is written as STAGED and then immediately rewritten as QUEUED with zero
                // progress before its job is enqueued.
                val transferEntity = TransferTaskEntity(
                    id = taskId,
                    direction = "UPLOAD",
                    remotePath = targetDirectory,
                    fileName = fileName,
                    localUriOrPath = staged.file.absolutePath,
                    totalBytes = staged.sizeBytes,
                    expectedSha = expectedSha,
                    state = "STAGED",
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                )
                vaultDao.upsertTransfer(transferEntity)
                // Ensure DB state is marked as QUEUED before worker starts
                vaultDao.updateTransferProgress(taskId, 0, staged.sizeBytes, 0, "QUEUED", null, null)
                insertedTransfers.add(transferEntity)

                // Phase 3: Enqueue WorkManager job
                enqueueWork(taskId, allowOverwrite)
            }
            
            // The returned objects are the ones built above, so their state field reads STAGED
            // even though the stored rows now say QUEUED.
            VaultResult.Success(insertedTransfers)
        } catch (e: Exception) {
            // Cleanup staged files on unexpected exceptions
            cleanupStaged(stagedList)
            // Any exception from staging, the DAO or WorkManager ends as one Unknown error
            // carrying the cause.
            VaultResult.Error(VaultError.Unknown("Upload transaction failed: ${e.localizedMessage}", e))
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

    // 2. Enqueue single download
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
            destinationTreeUri = destinationUri?.toString(),
            totalBytes = item.sizeBytes.coerceAtLeast(0),
            state = "QUEUED",
            expectedSha = item.sha
        )
        
        vaultDao.upsertTransfer(transferEntity)
        enqueueWork(taskId, false)
        VaultResult.Success(transferEntity)
    }

    // 3. Enqueue bulk downloads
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

    // 4. Retry an existing task
    suspend fun retryTransfer(taskId: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        // An unknown task id is treated as success and nothing is changed.
        val entity = vaultDao.getTransferById(taskId) ?: return@withContext VaultResult.Success(Unit)
        
        if (entity.direction == "UPLOAD") {
            val file = File(entity.localUriOrPath)
            // A retry needs the staged copy written by enqueueUploads. If it is gone, the task is
            // marked FAILED rather than re-queued.
            if (!file.exists()) {
                vaultDao.updateTransferProgress(
                    taskId = taskId,
                    transferredBytes = 0L,
                    totalBytes = entity.totalBytes,
                    state = "FAILED",
                    errorMessage = "Source file expired from temp staging. Please re-select the file."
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
                taskId = taskId,
                fileName = entity.fileName,
                newSize = file.length(),
                existingSize = existingBytes
            )
            if (reserveRes is VaultResult.Error) {
                vaultDao.updateTransferProgress(
                    taskId = taskId,
                    transferredBytes = 0L,
                    totalBytes = entity.totalBytes,
                    state = "FAILED",
                    errorMessage = reserveRes.error.userMessage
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
            taskId = taskId,
            transferredBytes = startBytes,
            totalBytes = entity.totalBytes,
            state = "QUEUED",
            errorMessage = null
        )
        
        // The original allowOverwrite flag is not stored on the row, so it is rebuilt from whether
        // an expected hash exists.
        enqueueWork(taskId, allowOverwrite = entity.expectedSha != null)
        VaultResult.Success(Unit)
    }

    // 5. Bulk Retry Failed
    suspend fun retryAllFailed(): Int = withContext(Dispatchers.IO) {
        // Tasks are retried one after another. Failures, such as missing staged files or refused
        // quota, are left out of the returned count.
        val failed = vaultDao.getRetryableTransfers()
        var count = 0
        for (task in failed) {
            val res = retryTransfer(task.id)
            if (res is VaultResult.Success) count++
        }
        count
    }

    // 6. Cancel Task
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
                    taskId = taskId,
                    transferredBytes = entity.transferredBytes,
                    totalBytes = entity.totalBytes,
                    state = "CANCELLED",
                    errorMessage = "Cancelled"
                )
            }
        }
    }

    // 7. Clear finished transfers in queue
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
