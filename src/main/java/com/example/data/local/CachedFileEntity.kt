package com.example.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.example.domain.model.FileCategory
import com.example.domain.model.VaultItem

@Entity(
    tableName = "cached_files",
    indices = [Index("parentPath"), Index("name"), Index("isFavorite"), Index("lastOpenedAt")]
)
data class CachedFileEntity(
    @PrimaryKey val path: String,
    val name: String,
    val parentPath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val sha: String,
    val categoryName: String,
    val extension: String,
    val lastSyncedAt: Long,
    val localCachePath: String? = null,
    val isFavorite: Boolean = false,
    // 0 means the file has never been opened
    val lastOpenedAt: Long = 0L,
    val isChunked: Boolean = false,
    val chunkManifestPath: String? = null
) {
    /**
     * If categoryName matches no FileCategory constant, valueOf throws, and runCatching turns that
     * into BINARY. For example, "FOO" loads as BINARY instead of failing the whole read.
     */
    fun toDomain(): VaultItem {
        return VaultItem(
            path = path,
            name = name,
            parentPath = parentPath,
            isDirectory = isDirectory,
            sizeBytes = sizeBytes,
            sha = sha,
            category = runCatching { FileCategory.valueOf(categoryName) }.getOrDefault(FileCategory.BINARY),
            extension = extension,
            lastSyncedAt = lastSyncedAt,
            localCachePath = localCachePath,
            isFavorite = isFavorite,
            lastOpenedAt = lastOpenedAt,
            isChunked = isChunked,
            chunkManifestPath = chunkManifestPath
        )
    }

    companion object {
        fun fromDomain(item: VaultItem): CachedFileEntity {
            return CachedFileEntity(
                path = item.path,
                name = item.name,
                parentPath = item.parentPath,
                isDirectory = item.isDirectory,
                sizeBytes = item.sizeBytes,
                sha = item.sha,
                categoryName = item.category.name,
                extension = item.extension,
                lastSyncedAt = item.lastSyncedAt,
                localCachePath = item.localCachePath,
                isFavorite = item.isFavorite,
                lastOpenedAt = item.lastOpenedAt,
                isChunked = item.isChunked,
                chunkManifestPath = item.chunkManifestPath
            )
        }
    }
}
