/*
 * Holds chunked-upload state, serialized by a generated Moshi adapter, including the list of chunk
 * parts recorded.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChunkUploadCheckpoint(
    val uploadId: String,
    val originalPath: String,
    val originalSize: Long,
    val fullSha256: String,
    val chunkSizeBytes: Long,
    val uploadedChunks: List<ChunkPartDto>
)
