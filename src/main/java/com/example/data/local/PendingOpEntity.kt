/*
 * Records one operation by id, type and paths; status starts as PENDING.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_ops")
data class PendingOpEntity(
    @PrimaryKey val id: String,
    val opType: String,
    val sourcePath: String,
    val targetPath: String? = null,
    val payloadCachePath: String? = null,
    val expectedSha: String? = null,
    val status: String = "PENDING",
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
