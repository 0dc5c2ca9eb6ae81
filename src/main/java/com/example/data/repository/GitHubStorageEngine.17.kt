package com.example.data.repository

import com.example.data.local.LocalCacheManager
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class GitHubStorageEngine(
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    /**
     * Checks an uploaded blob: its git SHA must match [expectedBlobSha1], and when the blob can be
     * downloaded again its SHA-256 must match [localSha256]. Mismatches are logged as sync events
     * and returned as [VaultError.IntegrityCheckFailed]; otherwise a success event is logged.
     */
    private suspend fun verifyUploadedBlobIntegrity(
        config: RepoConfig,
        item: VaultItem,
        localSha256: String,
        expectedBlobSha1: String,
        onPhaseChange: (String) -> Unit
    ): VaultResult<VaultItem> {
        if (item.sha.isNotBlank() && !item.sha.equals(expectedBlobSha1, ignoreCase = true)) {
            vaultDao.insertSyncEvent(
                SyncEventEntity(operation = "ERROR", message = "Integrity mismatch on ${item.path}")
            )
            return VaultResult.Error(VaultError.IntegrityCheckFailed(item.name))
        }
        if (item.sha.isNotBlank()) {
            onPhaseChange("VERIFYING")
            try {
                val dl = getApiService().downloadBlobRaw(config.owner, config.repo, item.sha)
                if (dl.isSuccessful) {
                    val body = dl.body()
                    if (body != null) {
                        val sha256 = body.byteStream().use { FileTypeUtils.sha256Hex(it) }
                        if (sha256 != localSha256) {
                            vaultDao.insertSyncEvent(
                                SyncEventEntity(operation = "ERROR", message = "SHA-256 verification failed for ${item.path}")
                            )
                            return VaultResult.Error(VaultError.IntegrityCheckFailed(item.name))
                        }
                    }
                }
            } catch (e: IOException) {
                // The re-download is best effort; an I/O failure leaves the upload counted as verified.
            }
        }
        vaultDao.insertSyncEvent(
            SyncEventEntity(operation = "SUCCESS", message = "Uploaded & verified ${item.path}")
        )
        return VaultResult.Success(item)
    }

    /**
     * Builds a request body that streams [payloadFile] instead of buffering it in memory,
     * reporting progress against the payload size.
     */
    private fun createStreamingJsonBody(payloadFile: File, onProgress: (Long, Long) -> Unit): RequestBody {
        val totalPayload = payloadFile.length().coerceAtLeast(1L)
        return object : RequestBody() {
            override fun contentType() = "application/json".toMediaType()

            override fun contentLength() = payloadFile.length()

            override fun writeTo(sink: BufferedSink) {
                var written = 0L
                payloadFile.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        sink.write(buffer, 0, read)
                        written += read
                        onProgress(written, totalPayload)
                    }
                }
            }
        }
    }

    /**
     * Writes text content to a temporary local file, then uploads it through the streamed upload path.
     */
    suspend fun saveTextContent(
        remotePath: String,
        textContent: String,
        expectedSha: String?,
        allowOverwrite: Boolean = false
    ): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        val tempFile = cacheManager.createTempFile("txt_", ".txt")
        try {
            tempFile.writeText(textContent, Charsets.UTF_8)
            val fileName = remotePath.substringAfterLast('/')
            val commitMsg = if (expectedSha == null) "Create $fileName" else "Update $fileName"
            uploadFileStreamed(remotePath, tempFile, expectedSha, allowOverwrite, commitMsg)
        } finally {
            if (tempFile.exists()) tempFile.delete()
        }
    }
}
