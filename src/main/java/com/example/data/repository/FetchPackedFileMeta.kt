/*
 * Looks up content metadata for the packed form of a path on the default branch; ".vaultpack" is
 * appended to cleanPath before encodePathSegments runs.
 */
package com.example.data.repository

import com.example.data.remote.GitHubContentItem
import com.example.domain.model.RepoConfig
import retrofit2.Response

/**
 * Fetches the metadata of a packed (.vaultpack) file on the default branch.
 */
internal suspend fun GitHubStorageEngine.fetchPackedFileMeta(
    config: RepoConfig,
    cleanPath: String
): Response<GitHubContentItem> {
    return apiService.getFileMeta(
        owner = config.owner,
        repo = config.repo,
        path = encodePathSegments("$cleanPath.vaultpack"),
        ref = config.defaultBranch
    )
}
