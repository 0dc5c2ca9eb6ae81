/*
 * Turns a GitHub directory listing into cached Vault file entities. It drops `.keep` placeholders
 * and the `.vault_chunks` folder and its contents, then maps each remaining item to one
 * `CachedFileEntity`. An item ending in `.vaultpack` becomes a single chunked entity at the path
 * without that suffix, sized from a reusable cache entry or from its fetched manifest. Every other
 * item maps directly from the listing.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.data.remote.ChunkManifestDto
import com.example.data.remote.GitHubContentItem
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig

class GitHubStorageEngine {

    /**
     * Converts a repository listing to Vault entities, detecting chunked files
     * (paths ending in `.vaultpack`) and resolving them to their manifest entry.
     *
     * When a `.vaultpack` file is found, the real file size is taken from a matching cached
     * entry or from the fetched manifest, and a [CachedFileEntity] with `isChunked = true`
     * is emitted.
     */
    private suspend fun List<GitHubContentItem>.toVaultEntities(
        config: RepoConfig,
        parentPath: String,
        existingByPath: Map<String, CachedFileEntity> = emptyMap()
    ): List<CachedFileEntity> {
        // Captured once, so every entity built from this listing gets the same `lastSynced` value.
        val now = System.currentTimeMillis()

        // Filter out hidden chunk folder artifacts and the placeholder .keep file when listing
        // standard repo directories
        val filteredItems = this.filter {
            // The name check drops `.keep` at any depth, but the path checks match only a
            // root-level `.vault_chunks` folder and its contents.
            it.name != ".keep" &&
            it.path != ".vault_chunks" &&
            !it.path.startsWith(".vault_chunks/")
        }

        return filteredItems.map { item ->
            val isChunkedManifest = item.type != "dir" && item.path.endsWith(".vaultpack")

            if (isChunkedManifest) {
                // For example, `docs/video.mp4.vaultpack` gives basePath `docs/video.mp4` and
                // baseName `video.mp4`, while a root-level item keeps its whole path as the name.
                val basePath = item.path.removeSuffix(".vaultpack")
                val baseName = basePath.substringAfterLast('/')
                // The .vaultpack entry's `size` field is the *manifest* blob size, not the
                // real file size. Use the real total file size from the manifest so the list
                // shows the actual file size.
                //
                // If an existing cache entry already has the real size for this exact sha,
                // reuse it rather than fetching the manifest blob again.
                val existing = existingByPath[basePath]
                // Reuse needs all four conditions. A different sha means the manifest blob
                // changed, and a stored size of zero is treated as unknown, so either case forces
                // a fetch.
                val actualSize = if (existing != null && existing.isChunked && existing.sha == item.sha && existing.sizeBytes > 0L) {
                    existing.sizeBytes
                } else {
                    // Fetches run one after another inside `map`. When the result is null, the
                    // listing's own size of the manifest blob is used instead.
                    val manifest: ChunkManifestDto? = fetchChunkManifest(config, item.sha, item.path)
                    manifest?.originalSize ?: item.size
                }
                // The parent is derived from basePath rather than the `parentPath` argument, and
                // `actualManifestPath` keeps the `.vaultpack` path of the manifest entry.
                CachedFileEntity(
                    path = basePath,
                    name = baseName,
                    parentPath = FileTypeUtils.parentOf(basePath),
                    isDirectory = false,
                    sizeBytes = actualSize,
                    sha = item.sha,
                    fileType = FileTypeUtils.classify(baseName, false).name,
                    extension = FileTypeUtils.extensionOf(baseName),
                    lastSynced = now,
                    isChunked = true,
                    actualManifestPath = item.path
                )
            } else {
                // Directories get an empty extension, and the caller's `parentPath` is used
                // unchanged.
                CachedFileEntity(
                    path = item.path,
                    name = item.name,
                    parentPath = parentPath,
                    isDirectory = item.type == "dir",
                    sizeBytes = item.size,
                    sha = item.sha,
                    fileType = FileTypeUtils.classify(item.name, item.type == "dir").name,
                    extension = if (item.type == "dir") "" else FileTypeUtils.extensionOf(item.name),
                    lastSynced = now
                )
            }
        }
    }

}
