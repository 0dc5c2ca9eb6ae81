/*
 * Runs one stored transfer task, named by the "transfer_task_id" input that TransferScheduler
 * enqueues. Uploads send the staged copy through the storage engine (contents API, git blobs or
 * chunks, as the engine decides by size), saving the chunk checkpoint as it goes; downloads stream
 * into a staging file, record its SHA-256 and commit it to the app's download folder or to the
 * document the user picked. A progress loop mirrors the live counters into the task row. Retryable
 * failures go back to QUEUED for WorkManager's back-off; others end the task as FAILED.
 */
package com.example.worker

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.VaultApplication
import com.example.data.local.TransferStatus
import com.example.data.local.TransferTaskEntity
import com.example.data.repository.VaultOperationType
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class TransferWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    private val container get() = (applicationContext as VaultApplication).container

    override suspend fun doWork(): Result {
        val taskId = inputData.getString("transfer_task_id") ?: return Result.failure()
        val allowOverwrite = inputData.getBoolean("allow_overwrite", false)
        val dao = container.database.vaultDao()
        val task = dao.getTransferById(taskId) ?: return Result.failure()

        val liveTransferred = AtomicLong(task.transferredBytes)
        val liveTotal = AtomicLong(task.totalBytes)
        val liveStatus = AtomicReference(TransferStatus.RUNNING.name)
        val onProgress: (Long, Long) -> Unit = { done, total ->
            if (task.direction == "UPLOAD") {
                // The single-request routes count their JSON body (the file in base64, a third
                // larger), so upload progress is scaled to the staged size, which stays the total.
                liveTransferred.set(if (total > 0L) done * task.totalBytes / total else done)
            } else {
                liveTransferred.set(done)
                if (total > 0L) liveTotal.set(total)
            }
        }
        val outcome: VaultResult<String?> = coroutineScope {
            val progress = launch { runProgressLoop(liveTransferred, liveTotal, liveStatus, dao, taskId) }
            try {
                if (task.direction == "UPLOAD") {
                    upload(task, allowOverwrite, onProgress) { liveStatus.set(it) }
                } else {
                    download(task, onProgress)
                }
            } catch (e: IOException) {
                // A request that could not be sent at all ends like any other network failure.
                VaultResult.Error(VaultError.NetworkUnavailable())
            } finally {
                progress.cancel()
            }
        }

        return when (outcome) {
            is VaultResult.Success -> {
                val total = liveTotal.get().coerceAtLeast(0L)
                dao.updateTransferProgress(taskId, total, total, 0L, TransferStatus.COMPLETED.name, null, outcome.data)
                if (task.direction == "UPLOAD") {
                    container.quotaCoordinator.releaseReservation(taskId)
                    File(task.localUriOrPath).delete()
                }
                Result.success()
            }
            is VaultResult.Error -> {
                val retry = outcome.error.isRetryable && runAttemptCount < MAX_ATTEMPTS
                val status = if (retry) TransferStatus.QUEUED else TransferStatus.FAILED
                dao.updateTransferProgress(
                    taskId, liveTransferred.get().coerceAtLeast(0L), liveTotal.get().coerceAtLeast(0L), 0L,
                    status.name, outcome.error.userMessage
                )
                if (retry) {
                    Result.retry()
                } else {
                    // The staged copy stays so that a manual retry can send it again.
                    if (task.direction == "UPLOAD") container.quotaCoordinator.releaseReservation(taskId)
                    Result.failure()
                }
            }
        }
    }

    private suspend fun upload(
        task: TransferTaskEntity,
        allowOverwrite: Boolean,
        onProgress: (Long, Long) -> Unit,
        onPhaseChange: (String) -> Unit
    ): VaultResult<String?> {
        val source = File(task.localUriOrPath)
        val policy = container.firebasePolicyRepository.getPolicySnapshot()
        val dao = container.database.vaultDao()
        val result = container.storageEngine.uploadFileStreamed(
            remotePath = task.remotePath,
            sourceFile = source,
            expectedSha = task.expectedSha,
            allowOverwriteWithoutSha = allowOverwrite,
            commitMessage = "Upload ${task.fileName}",
            onProgress = onProgress,
            onPhaseChange = onPhaseChange,
            maxSingleFileBytes = policy.features.maxSingleFileBytes,
            existingChunkStateJson = task.chunkStateJson,
            onChunkStateChanged = { state -> if (state != null) writeChunkState(dao, task.id, state) }
        )
        return when (result) {
            is VaultResult.Success -> VaultResult.Success(FileTypeUtils.sha256Hex(source))
            is VaultResult.Error -> result
        }
    }

    private suspend fun download(task: TransferTaskEntity, onProgress: (Long, Long) -> Unit): VaultResult<String?> {
        val check = container.quotaCoordinator.checkOperationAllowed(VaultOperationType.DOWNLOAD)
        if (check is VaultResult.Error) return check
        val cacheManager = container.cacheManager
        val staging = cacheManager.createDownloadStagingFile(task.fileName)
        try {
            val result = container.storageEngine.downloadFileStreamed(task.remotePath, task.expectedSha.orEmpty(), staging, onProgress)
            if (result is VaultResult.Error) return result
            val sha256 = FileTypeUtils.sha256Hex(staging)
            val destination = task.destinationUri
            if (destination != null) {
                cacheManager.copyFileToContentUri(staging, Uri.parse(destination))
                container.database.vaultDao().updateTransferDestination(task.id, task.fileName, destination, destination)
            } else {
                val committed = cacheManager.commitDownloadToTmhDestination(staging, task.fileName)
                container.database.vaultDao().updateTransferDestination(
                    task.id, committed.finalFileName, committed.displayPath, committed.contentUri
                )
            }
            return VaultResult.Success(sha256)
        } catch (e: Exception) {
            return VaultResult.Error(VaultError.Unknown(e.message ?: "Download could not be saved."))
        } finally {
            staging.delete()
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
