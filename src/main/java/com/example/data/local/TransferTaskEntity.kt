/*
 * Room row for the transfer_tasks table that tracks one upload or download, keyed by a string id
 * the caller supplies, with byte progress, status and checksums.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transfer_tasks")
data class TransferTaskEntity(
    @PrimaryKey val id: String,
    val direction: String,
    val remotePath: String,
    val fileName: String,
    val localUriOrPath: String,
    val destinationUri: String? = null,
    val totalBytes: Long,
    val transferredBytes: Long = 0,
    val speedBytesPerSec: Long = 0,
    val status: String = "QUEUED", // "QUEUED" | "RUNNING" | "VERIFYING" | "COMPLETED" | "FAILED" | "CANCELLED"
    val errorMessage: String? = null,
    val expectedSha: String? = null,
    val sha256Hex: String? = null,
    val chunkStateJson: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
