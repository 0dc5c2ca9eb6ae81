/*
 * Immutable tally of file, folder, byte, repository-size and favorite counts, all defaulting to
 * zero.
 */
package com.example.domain.model

data class StorageStats(
    val totalFiles: Int = 0,
    val totalFolders: Int = 0,
    val measuredBytes: Long = 0L,
    val repoSizeKb: Long = 0L,
    val favoriteCount: Int = 0
)
