/*
 * Looks up content metadata for cleanPath as of a given commit, after encoding its segments, and
 * passes commitSha as the ref instead of the default branch.
 */
package com.example.data.repository

import com.example.data.remote.GitHubContentItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches the metadata of the file as of a historical commit.
 */
internal suspend fun GitHubStorageEngine.fetchHistoricalMeta(
    config: RepoConfig,
    cleanPath: String,
    commitSha: String
): Response<GitHubContentItem> {
    return apiService.getFileMeta(
        owner = config.owner,
        repo = config.repo,
        path = encodePathSegments(cleanPath),
        ref = commitSha
    )
}
