/*
 * Records one operation by id, type and paths; status starts as PENDING.
 */
package com.example.data.local

data class PendingOpEntity(
    val id: String,
    val opType: String,
    val sourcePath: String,
    val targetPath: String? = null,
    val payloadCachePath: String? = null,
    val expectedSha: String? = null,
    val status: String = "PENDING",
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
