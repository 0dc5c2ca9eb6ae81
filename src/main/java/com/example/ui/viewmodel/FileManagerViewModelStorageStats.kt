/*
 * Overrides the repo size in storage stats with the live config value, using 0 when no config
 * exists.
 */
package com.example.ui.viewmodel

import com.example.domain.model.RepoConfig
import com.example.domain.model.StorageStats

/** Combine [StorageStats] with live [RepoConfig.repoSizeKb]. */
internal class FileManagerViewModelStorageStats :
    suspend (StorageStats, RepoConfig?) -> StorageStats {
    /**
     * Every other field passes through copy unchanged.
     */
    override suspend fun invoke(
        stats: StorageStats,
        config: RepoConfig?,
    ): StorageStats = stats.copy(repoSizeKb = config?.repoSizeKb ?: 0L)
}
