/*
 * Holds one chunk's index, stored path, hashes and byte size for JSON.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChunkPartDto(
    val index: Int,
    val chunkPath: String,
    val blobSha1: String,
    val sha256: String,
    val sizeBytes: Long,
)
