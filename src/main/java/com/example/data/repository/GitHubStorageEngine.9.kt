/*
 * Downloads a chunk manifest's raw text from a GitHub repository and decodes it into a
 * ChunkManifestDto with the Moshi instance from the network factory.
 */
package com.example.data.repository

import com.example.data.remote.ChunkManifestDto
import com.example.data.remote.GitHubNetworkFactory
import com.example.domain.model.RepoConfig

class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory
) {

    // Fetches a chunk manifest from GitHub, by blob SHA if given, otherwise by content path.
    // Returns null when neither is given, the request fails or the body can't be parsed.
    private suspend fun fetchChunkManifest(
        config: RepoConfig,
        manifestSha: String?,
        manifestPath: String? = null
    ): ChunkManifestDto? {
        return try {
            val raw = when {
                // A non-blank SHA takes priority, so the path is ignored whenever both are given.
                !manifestSha.isNullOrBlank() -> {
                    val resp = apiService.downloadBlobRaw(config.owner, config.repo, manifestSha)
                    if (resp.isSuccessful) resp.body()?.string() else null
                }
                !manifestPath.isNullOrBlank() -> {
                    // Content lookups read from the config's default branch.
                    val resp = apiService.downloadContentRaw(config.owner, config.repo, encodePathSegments(manifestPath), config.defaultBranch)
                    if (resp.isSuccessful) resp.body()?.string() else null
                }
                else -> null
            } ?: return null
            // Here raw is non-null, because a missing body or a failed response has already
            // returned null.
            val adapter = networkFactory.moshi.adapter(ChunkManifestDto::class.java)
            adapter.fromJson(raw)
        } catch (e: Exception) {
            // Network errors and Moshi decoding errors both end here, so the caller sees the same
            // null as for an absent manifest.
            null
        }
    }
}
