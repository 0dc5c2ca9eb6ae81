/*
 * Requests the repository record for the configured owner and repo; no branch, path or ref is
 * sent.
 */
package com.example.data.repository

import com.example.data.remote.GitHubRepoResponse
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches the configured repository.
 */
internal suspend fun GitHubStorageEngine.fetchRepository(
    currentConfig: RepoConfig
): Response<GitHubRepoResponse> {
    return apiService.getRepository(
        owner = currentConfig.owner,
        repo = currentConfig.repo
    )
}
