/*
 * Reduces each emitted list of cached file entities to a single StorageStats and forwards it
 * downstream.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.StorageStats
import kotlinx.coroutines.flow.FlowCollector

class StorageStatsCollector(
    private val downstream: FlowCollector<StorageStats>
) : FlowCollector<List<CachedFileEntity>> {
    override suspend fun emit(value: List<CachedFileEntity>) {
        // Only non-directory entries count as files and contribute to the total size
        val filesOnly = value.filter { !it.isDirectory }
        val directoryCount = value.count { it.isDirectory }
        // Favourites are counted over all entries, so a favourite directory is included in the
        // count.
        val favoriteCount = value.count { it.isFavorite }
        // The sum starts at zero, so an empty list gives a total of 0. For example, files of 100
        // and 250 bytes give 350.
        val totalSize = filesOnly.fold(0L) { acc, entity -> acc + entity.sizeBytes }
        downstream.emit(
            StorageStats(
                totalFiles = filesOnly.size,
                totalFolders = directoryCount,
                measuredBytes = totalSize,
                favoriteCount = favoriteCount
            )
        )
    }
}
