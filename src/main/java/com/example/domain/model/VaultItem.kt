/*
 * One file or folder of the vault as the app shows it, mapped from a cached_files row.
 */
package com.example.domain.model

data class VaultItem(
    val path: String,
    val name: String,
    val parentPath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val sha: String,
    val category: FileCategory,
    val extension: String,
    val lastSyncedAt: Long,
    val localCachePath: String?,
    val isFavorite: Boolean,
    val lastOpenedAt: Long,
    val isChunked: Boolean,
    val chunkManifestPath: String?
)
