/*
 * Builds a list of recoverable deleted files by comparing the connected repository's recent commit
 * history with the local file cache. A repository config from PreferencesStore and a non-blank
 * token are required first. Then commits are listed, each commit's detail is fetched, and removed
 * paths are collected. Each result points at the deleting commit's first parent, so the file's
 * content can be read from before its removal.
 */
package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.DeletedFileRecoveryItem
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val api: GitHubApiService,
    private val vaultDao: VaultDao,
    private val preferencesStore: PreferencesStore
) {

    /**
     * Scans the most recent commits for removed files that are no longer in the
     * local file cache, so users can recover them from the parent commit.
     */
    suspend fun getRecentlyDeletedItems(): VaultResult<List<DeletedFileRecoveryItem>> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot()
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
            
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) {
            return@withContext VaultResult.Error(VaultError.InvalidToken())
        }
        
        // executeSafely wraps the call in a VaultResult, and a failed commit listing is returned
        // unchanged to the caller.
        when (val commitsResult = executeSafely { api.listCommits(config.apiOwner, config.apiRepo) }) {
            is VaultResult.Error -> commitsResult
            is VaultResult.Success -> {
                val commits = commitsResult.data
                // Take up to 8 recent commits
                val recentCommits = commits.take(8)
                // Turning the cached paths into a set makes the presence check a lookup, and a
                // path that exists locally again is never offered for recovery.
                val currentFiles = vaultDao.getAllFilesSnapshot().map { it.path }.toSet()
                
                // Despite its name, this is a set of paths already reported, so a file removed in
                // several scanned commits appears once, from the first listed commit that removed
                // it.
                val deletedMap = mutableSetOf<String>()
                val foundItems = mutableListOf<DeletedFileRecoveryItem>()
                
                for (commit in recentCommits) {
                    // A failed detail fetch skips only that commit rather than aborting the scan.
                    when (val detailResult = executeSafely { api.getCommitDetail(config.apiOwner, config.apiRepo, commit.sha) }) {
                        is VaultResult.Error -> continue
                        is VaultResult.Success -> {
                            val commitDetail = detailResult.data
                            // Find parent commit sha to restore from
                            val parentSha = commitDetail.parents.firstOrNull()?.sha ?: continue
                            commitDetail.files.forEach { file ->
                                if (file.status == "removed" && !file.filename.endsWith("/.keep") && file.filename != ".keep") {
                                    if (!currentFiles.contains(file.filename) && deletedMap.add(file.filename)) {
                                        foundItems.add(
                                            DeletedFileRecoveryItem(
                                                path = file.filename,
                                                name = file.filename.substringAfterLast('/'),
                                                commitSha = parentSha, // Restore versions from parent!
                                                deletedInCommitSha = commitDetail.sha,
                                                deleteMessage = commitDetail.commit.message,
                                                deleteDate = commitDetail.commit.author?.date ?: ""
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // An empty list is returned as success when nothing qualifies or every detail
                // fetch failed.
                VaultResult.Success(foundItems)
            }
        }
    }
}
