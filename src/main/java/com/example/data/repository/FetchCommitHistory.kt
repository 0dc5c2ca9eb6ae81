/*
 * Lists commits that touch one path on the default branch.
 */
package com.example.data.repository

import com.example.data.remote.GitHubRepoCommitItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches commit history for a file path.
 */
internal suspend fun GitHubStorageEngine.fetchCommitHistory(
    config: RepoConfig,
    filePath: String?
): Response<List<GitHubRepoCommitItem>> {
    // "/docs/a.md/" becomes "docs/a.md". Null, "" and "/" all end up empty and are sent as a null
    // path, so the commits are not filtered by path.
    val cleanHistoryPath = filePath?.trim('/') ?: ""
    return apiService.listCommits(
        owner = config.owner,
        repo = config.repo,
        branch = config.defaultBranch,
        path = cleanHistoryPath.takeIf { it.isNotEmpty() }
    )
}
