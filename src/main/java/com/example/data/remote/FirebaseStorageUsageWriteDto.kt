/*
 * JSON payload of measured storage usage in which every field is required and none has a default.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseStorageUsageWriteDto(
    val measuredBytes: Long,
    val repoSizeKb: Long,
    val fileCount: Int,
    val folderCount: Int,
    val verifiedAt: Long,
    val verificationSource: String
)
