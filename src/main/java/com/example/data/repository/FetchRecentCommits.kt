/*
 * Lists commits on the default branch with no path filter, and sets per_page to 15 so one request
 * returns at most fifteen entries.
 */
package com.example.data.repository

import com.example.data.remote.GitHubRepoCommitItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Lists the 15 most recent commits on the default branch.
 */
internal suspend fun GitHubStorageEngine.fetchRecentCommits(
    config: RepoConfig
): Response<List<GitHubRepoCommitItem>> {
    return apiService.listCommits(
        owner = config.owner,
        repo = config.repo,
        branch = config.defaultBranch,
        path = null,
        per_page = 15
    )
}
