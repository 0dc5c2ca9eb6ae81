/*
 * Requests full detail for one commit through apiService. It uses only owner, repo and the sha of
 * a commit item that was already listed; the branch plays no part.
 */
package com.example.data.repository

import com.example.data.remote.GitHubCommitDetailResponse
import com.example.data.remote.GitHubRepoCommitItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches the details of a given commit.
 */
internal suspend fun GitHubStorageEngine.fetchCommitDetail(
    config: RepoConfig,
    commit: GitHubRepoCommitItem
): Response<GitHubCommitDetailResponse> {
    return apiService.getCommitDetail(
        owner = config.owner,
        repo = config.repo,
        sha = commit.sha
    )
}
