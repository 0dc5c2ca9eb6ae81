/*
 * Splits a local file into fixed-size pieces and uploads each one as a verified Git blob. It then
 * uploads a JSON manifest listing the pieces and commits all parts, the manifest and any removals
 * as a single tree commit. A checkpoint JSON is passed in and re-emitted through
 * onChunkStateChanged after every piece, so a rerun with the same file can skip pieces already
 * sent. Local state is written only after the commit succeeds: the cached file row through
 * vaultDao, the sync metadata through preferencesStore, and then a sync event.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.data.remote.ChunkManifestDto
import com.example.data.remote.ChunkPartDto
import com.example.data.remote.ChunkUploadCheckpoint
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.data.remote.GitHubNetworkFactory
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Holds the chunk size as mutable per-instance state; the upload method reads it once at start, so
 * the value stays fixed for the whole upload.
 */
class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory,
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {
    // --- Configurable Chunking Threshold ---
    private var chunkSizeBytes: Long = 95L * 1024 * 1024

    /**
     * CHUNKED GIT BLOB PATH:
     * Splits a file into verified, content-addressed Git blob chunks.
     * Writes chunk parts and a VaultPack JSON manifest, then commits them in a single commit.
     */
    private suspend fun uploadViaChunkedGitBlobs(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        fileSize: Long,
        localSha256: String,
        commitMessage: String,
        existingChunkStateJson: String?,
        replacingPlainPath: String?,
        replacingChunkManifestPath: String? = null,
        replacingChunkManifestSha: String? = null,
        onChunkStateChanged: suspend (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
        onPhaseChange: (String) -> Unit
    ): VaultResult<VaultItem> {
        // The floor of 16 keeps the divisor positive, so a zero or negative setting cannot cause a
        // division by zero or an endless chunk loop.
        val effectiveChunkSize = chunkSizeBytes.coerceAtLeast(16L)
        // Ceiling division: a 200 MiB file with 95 MiB chunks gives (200+95-1)/95 = 3 chunks of
        // 95, 95 and 10 MiB. An empty file still yields one chunk, of size 0.
        val totalChunks = ((fileSize + effectiveChunkSize - 1) / effectiveChunkSize).toInt().coerceAtLeast(1)

        val checkpointAdapter = networkFactory.moshi.adapter(ChunkUploadCheckpoint::class.java)

        // Restore existing checkpoint if valid
        var checkpoint: ChunkUploadCheckpoint? = null
        if (!existingChunkStateJson.isNullOrBlank()) {
            // Malformed checkpoint JSON is swallowed and treated as absent, so the upload starts
            // fresh.
            val parsed = try { checkpointAdapter.fromJson(existingChunkStateJson) } catch (e: Throwable) { null }
            // A checkpoint is reused only if path, size, full SHA-256 and chunk size all match,
            // because otherwise its chunk boundaries and blobs would not belong to this file.
            if (parsed != null && parsed.originalPath == cleanPath && parsed.originalSize == fileSize && parsed.fullSha256 == localSha256 && parsed.chunkSizeBytes == effectiveChunkSize) {
                checkpoint = parsed
            }
        }

        // A resumed upload keeps its old id so its parts stay under the same .vault_chunks folder;
        // a new id is the first 16 hex characters of a random UUID.
        val uploadId = checkpoint?.uploadId ?: UUID.randomUUID().toString().replace("-", "").take(16)
        val uploadedChunksMap = mutableMapOf<Int, ChunkPartDto>()
        checkpoint?.uploadedChunks?.forEach { uploadedChunksMap[it.index] = it }

        var completedBytes: Long = 0L
        // Starting progress is the sum of the sizes of chunks already recorded in the checkpoint.
        uploadedChunksMap.values.forEach { completedBytes += it.sizeBytes }
        if (completedBytes > 0) {
            onProgress(completedBytes.coerceAtMost(fileSize), fileSize)
        }

        // Process chunks
        BufferedInputStream(FileInputStream(sourceFile), 65536).use { inputStream ->
            val buffer = ByteArray(65536)
            for (chunkIndex in 0 until totalChunks) {
                val thisChunkOffset = chunkIndex.toLong() * effectiveChunkSize
                val remainingBytes = fileSize - thisChunkOffset
                val actualChunkSize = minOf(effectiveChunkSize, remainingBytes)

                // A recorded chunk is skipped only if its stored size equals the size expected at
                // this index; otherwise it is uploaded again and its map entry is overwritten.
                if (uploadedChunksMap.containsKey(chunkIndex) && uploadedChunksMap[chunkIndex]!!.sizeBytes == actualChunkSize) {
                    // Skip chunks that were already uploaded
                    var bytesToSkip = actualChunkSize
                    // The input is read sequentially, so the bytes of a skipped chunk must still
                    // be consumed to keep later chunks aligned with their offsets.
                    while (bytesToSkip > 0) {
                        // skip can return 0 without being at end of stream, so the loop falls back
                        // to reading into the buffer; -1 from read ends the skip early.
                        val skipped = inputStream.skip(bytesToSkip)
                        if (skipped > 0) {
                            bytesToSkip -= skipped
                        } else {
                            val readCount = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), bytesToSkip).toInt())
                            if (readCount == -1) break
                            bytesToSkip -= readCount
                        }
                    }
                    continue
                }

                // Extract up to actualChunkSize bytes to temporary file
                val tempChunkFile = cacheManager.createTempFile("chunk_${chunkIndex}_", ".bin")
                try {
                    var readSoFar: Long = 0
                    // Copying stops at end of stream, so a file shorter than fileSize produces a
                    // smaller temp file; the recorded size then comes from that file.
                    BufferedOutputStream(FileOutputStream(tempChunkFile), 65536).use { fos ->
                        while (readSoFar < actualChunkSize) {
                            val bytesToRead = minOf(buffer.size.toLong(), actualChunkSize - readSoFar).toInt()
                            val readCount = inputStream.read(buffer, 0, bytesToRead)
                            if (readCount == -1) break
                            fos.write(buffer, 0, readCount)
                            readSoFar += readCount
                        }
                        fos.flush()
                    }

                    // preChunkHash holds the byte length of the temp file, which is used as this
                    // chunk's size and progress weight.
                    val preChunkHash = tempChunkFile.length()
                    val chunkShaHex = com.example.domain.model.FileTypeUtils.sha256Hex(tempChunkFile)

                    // Overall progress is the bytes already done plus this chunk's sent fraction.
                    // Example: with 95 MiB done and half of a 95 MiB chunk sent, the callback
                    // reports 142.5 MiB, clamped to the file size.
                    val chunkProgressCallback = { chunkSent: Long, chunkTotal: Long ->
                        val overallSize = completedBytes + (preChunkHash * (chunkSent.toDouble() / chunkTotal.coerceAtLeast(1L))).toLong()
                        onProgress(overallSize.coerceIn(0L, fileSize), fileSize)
                    }

                    // On failure the method returns at once; the finally block still deletes the
                    // temp file, and checkpoints saved for earlier chunks let a later attempt
                    // resume.
                    val blobSha1Result = uploadFileAsVerifiedGitBlob(config, tempChunkFile, onProgress = chunkProgressCallback)
                    if (blobSha1Result is VaultResult.Error) {
                        return blobSha1Result
                    }
                    val blobSha1 = (blobSha1Result as VaultResult.Success).data

                    // The index is zero-padded to four digits with a US locale so paths stay ASCII
                    // and sort in order; index 7 becomes part_0007.bin.
                    val chunkPath = ".vault_chunks/$uploadId/part_${String.format(java.util.Locale.US, "%04d", chunkIndex)}.bin"
                    val chunkPart = ChunkPartDto(
                        index = chunkIndex,
                        chunkPath = chunkPath,
                        blobSha1 = blobSha1,
                        chunkSha256 = chunkShaHex,
                        sizeBytes = preChunkHash
                    )
                    uploadedChunksMap[chunkIndex] = chunkPart
                    completedBytes += preChunkHash
                    onProgress(completedBytes.coerceAtMost(fileSize), fileSize)

                    // Save persistent state checkpoint
                    val nextCheckpoint = ChunkUploadCheckpoint(
                        uploadId = uploadId,
                        originalPath = cleanPath,
                        originalSize = fileSize,
                        fullSha256 = localSha256,
                        chunkSizeBytes = effectiveChunkSize,
                        uploadedChunks = uploadedChunksMap.values.sortedBy { it.index }
                    )
                    // The checkpoint is emitted after every uploaded chunk, with chunks sorted by
                    // index, so at most the current chunk is lost if the process stops.
                    onChunkStateChanged(checkpointAdapter.toJson(nextCheckpoint))

                } finally {
                    // Runs on success, error return or exception, so temp chunk files do not pile
                    // up in the cache.
                    if (tempChunkFile.exists()) tempChunkFile.delete()
                }
            }
        }

        onPhaseChange("VERIFYING")

        // Generate VaultPack manifest JSON
        val packPath = "$cleanPath.vaultpack"
        // Chunks are listed in index order, which is the order needed to rebuild the file; the
        // manifest also records the size, full SHA-256 and chunk size used to check it.
        val manifest = ChunkManifestDto(
            version = 1,
            uploadId = uploadId,
            originalPath = cleanPath,
            originalName = cleanPath.substringAfterLast('/'),
            originalSize = fileSize,
            fullSha256 = localSha256,
            chunkSizeBytes = effectiveChunkSize,
            chunks = uploadedChunksMap.values.sortedBy { it.index }
        )

        val tempManifestFile = cacheManager.createTempFile("manifest_", ".json")
        // The manifest goes through the same verified blob upload; an error returns before any
        // commit, and the temp file is deleted either way.
        val manifestBlobSha1 = try {
            tempManifestFile.writeText(networkFactory.moshi.adapter(ChunkManifestDto::class.java).toJson(manifest), StandardCharsets.UTF_8)
            val manifestBlobShaResult = uploadFileAsVerifiedGitBlob(config, tempManifestFile, onProgress = { _, _ -> })
            if (manifestBlobShaResult is VaultResult.Error) {
                return manifestBlobShaResult
            }
            (manifestBlobShaResult as VaultResult.Success).data
        } finally {
            if (tempManifestFile.exists()) {
                tempManifestFile.delete()
            }
        }

        // Assemble GitHub Tree entries
        val treeEntries = mutableListOf<GitHubCreateTreeEntry>()
        // Each part becomes a regular-file entry (mode 100644) pointing at the blob already
        // uploaded, so the commit itself carries no file content.
        for (chunk in uploadedChunksMap.values.sortedBy { it.index }) {
            treeEntries.add(
                GitHubCreateTreeEntry(
                    path = chunk.chunkPath,
                    mode = "100644",
                    type = "blob",
                    sha = chunk.blobSha1
                )
            )
        }
        // The manifest sits beside the logical path with a .vaultpack suffix; the cached entity
        // later points to it.
        treeEntries.add(
            GitHubCreateTreeEntry(
                path = packPath,
                mode = "100644",
                type = "blob",
                sha = manifestBlobSha1
            )
        )

        // Delete the original plain path if one is being replaced
        if (!replacingPlainPath.isNullOrBlank()) {
            // An entry with a null sha removes the plain file in the same commit, so the
            // repository never holds both forms of the file.
            treeEntries.add(
                GitHubCreateTreeEntry(
                    path = replacingPlainPath,
                    mode = "100644",
                    type = "blob",
                    sha = null // delete
                )
            )
        }

        // Delete old chunk parts if the replaced manifest has a different upload ID
        if (!replacingChunkManifestPath.isNullOrBlank()) {
            // Old parts are removed only if the old manifest can be fetched and has a different
            // upload id. With the same id the paths are being rewritten, and deleting them would
            // drop the new parts.
            val oldManifest = fetchChunkManifest(config, replacingChunkManifestSha, replacingChunkManifestPath)
            if (oldManifest != null && oldManifest.uploadId != uploadId) {
                for (oldChunk in oldManifest.chunks) {
                    treeEntries.add(
                        GitHubCreateTreeEntry(
                            path = oldChunk.chunkPath,
                            mode = "100644",
                            type = "blob",
                            sha = null // delete
                        )
                    )
                }
            }
        }

        // Commit all parts, manifest, and removals in a single GitHub commit
        val treeCommitResult = commitTreeEntriesWithConflictRetry(config, commitMessage, treeEntries)
        // A failed commit returns before any local write, so the database and sync metadata still
        // reflect the previous state.
        if (treeCommitResult is VaultResult.Error) {
            return treeCommitResult
        }
        val finalCommitSha = (treeCommitResult as VaultResult.Success).data

        // Construct file entity DB representation
        val fileName = cleanPath.substringAfterLast('/')
        val parentPath = com.example.domain.model.FileTypeUtils.parentOf(cleanPath)
        val fileType = com.example.domain.model.FileTypeUtils.classify(fileName, false).name
        val ext = com.example.domain.model.FileTypeUtils.extensionOf(fileName)

        // The row's sha is the manifest blob's SHA-1, not a hash of the file contents, while
        // sizeBytes is the original file size.
        val entity = CachedFileEntity(
            path = cleanPath,
            name = fileName,
            parentPath = parentPath,
            isDirectory = false,
            sizeBytes = fileSize,
            sha = manifestBlobSha1,
            fileType = fileType,
            extension = ext,
            lastModifiedEpochMs = System.currentTimeMillis(),
            isChunked = true,
            chunkManifestPath = packPath
        )
        // Upsert replaces any existing row at this path, including one for the plain file being
        // replaced.
        vaultDao.upsertFiles(listOf(entity))

        // Update sync meta and audit log
        preferencesStore.updateSyncMeta(
            timestampMs = System.currentTimeMillis(),
            headSha = finalCommitSha,
            statusMessage = "Synced chunked archive (${uploadedChunksMap.size} parts)",
            isConflict = false
        )
        // The audit event is recorded only after both the commit and the local row update have
        // succeeded.
        vaultDao.insertSyncEvent(
            SyncEventEntity(
                type = "SUCCESS",
                message = "Uploaded & verified chunked $cleanPath (${uploadedChunksMap.size} chunks)"
            )
        )

        // Returns the domain form of the same row just written, so callers see what the cache now
        // holds.
        return VaultResult.Success(entity.toDomain())
    }

}
