/*
 * Describes a file split into ordered chunks for upload, serialized to JSON through Moshi.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * A JSON object without formatVersion decodes with formatVersion set to 1.
 */
@JsonClass(generateAdapter = true)
data class ChunkManifestDto(
    val formatVersion: Int = 1,
    val uploadId: String,
    val originalPath: String,
    val originalName: String,
    val originalSize: Long,
    val fullSha256: String,
    val chunkSizeBytes: Long,
    val chunks: List<ChunkPartDto>,
)
