/*
 * Looks up content metadata for lookupPath as it stands on the default branch, after running it
 * through encodePathSegments with no suffix added.
 */
package com.example.data.repository

import com.example.data.remote.GitHubContentItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches the metadata of the file on the default branch.
 */
internal suspend fun GitHubStorageEngine.fetchFileMeta(
    config: RepoConfig,
    lookupPath: String
): Response<GitHubContentItem> {
    return apiService.getFileMeta(
        owner = config.owner,
        repo = config.repo,
        path = encodePathSegments(lookupPath),
        ref = config.defaultBranch
    )
}
