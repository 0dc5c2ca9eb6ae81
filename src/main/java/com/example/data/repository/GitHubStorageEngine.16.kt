/*
 * Writes a batch of tree entries to a GitHub branch as a single commit through the Git data API.
 * It reads the branch ref for the head commit, reads that commit for its tree, and builds a new
 * tree over that base. It then creates a commit whose only parent is the head and moves the ref to
 * it without forcing. Each step needs the SHA from the step before, so the order is fixed.
 */
package com.example.data.repository

import com.example.data.remote.GitHubCreateCommitRequest
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.data.remote.GitHubCreateTreeRequest
import com.example.data.remote.GitHubNetworkFactory
import com.example.data.remote.GitHubUpdateRefRequest
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The engine keeps no mutable state of its own, and every attempt reads the branch head afresh.
 */
class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory
) {

    // Commits the tree entries on top of the branch head and moves the branch ref to the new commit,
    // starting over from a fresh head when the ref update is rejected as a conflict.
    private suspend fun commitTreeEntriesWithConflictRetry(
        config: RepoConfig,
        commitMessage: String,
        treeEntries: List<GitHubCreateTreeEntry>
    ): VaultResult<String> {
        // serializeNulls writes null fields of the tree request as explicit JSON nulls instead of
        // dropping them; the adapter is built once because it is the same for every attempt.
        val treeAdapter = networkFactory.moshi.adapter(GitHubCreateTreeRequest::class.java).serializeNulls()
        var attempt = 0
        // The counter only advances on a ref conflict, and every other outcome returns, so there
        // are at most three full passes.
        while (attempt < 3) {
            val refResult = executeSafely {
                getApiService().getBranchRef(
                    config.owner,
                    config.repo,
                    encodePathSegments(config.defaultBranch)
                )
            }
            if (refResult is VaultResult.Error) return refResult
            // This is always a Success here, because the Error case returned just above.
            val headSha = (refResult as VaultResult.Success).data.gitObject.sha

            val commitResult = executeSafely {
                getApiService().getGitCommit(
                    config.owner,
                    config.repo,
                    headSha
                )
            }
            if (commitResult is VaultResult.Error) return commitResult
            val baseTreeSha = (commitResult as VaultResult.Success).data.tree.sha

            val treeJson = treeAdapter.toJson(
                GitHubCreateTreeRequest(baseTreeSha, treeEntries)
            )

            val treeCreateResult = executeSafely {
                getApiService().createGitTree(
                    config.owner,
                    config.repo,
                    treeJson.toRequestBody("application/json; charset=utf-8".toMediaType())
                )
            }
            if (treeCreateResult is VaultResult.Error) return treeCreateResult
            val newTreeSha = (treeCreateResult as VaultResult.Success).data.sha

            // Generate new git commit object pointing at parent commit head
            val newCommitResult = executeSafely {
                getApiService().createGitCommit(
                    config.owner,
                    config.repo,
                    GitHubCreateCommitRequest(
                        commitMessage,
                        newTreeSha,
                        listOf(headSha)
                    )
                )
            }
            if (newCommitResult is VaultResult.Error) return newCommitResult
            val newCommitSha = (newCommitResult as VaultResult.Success).data.sha

            // Attempt fast-forward ref advance; 409 or 422 means the branch moved, so retry
            val updateRefResponse = getApiService().updateBranchRef(
                config.owner,
                config.repo,
                encodePathSegments(config.defaultBranch),
                GitHubUpdateRefRequest(newCommitSha, false)
            )

            if (updateRefResponse.code() == 409 || updateRefResponse.code() == 422) {
                // Optimistic update conflict, loop back up and retrieve fresh SHA references
                attempt++
                if (attempt < 3) delay(350L * attempt)
            } else if (updateRefResponse.isSuccessful) {
                return VaultResult.Success(newCommitSha)
            } else {
                return VaultResult.Error(mapHttpFailure(updateRefResponse))
            }
        }
        // Reached only after three conflicts in a row; earlier failures have already returned
        // their own error.
        return VaultResult.Error(VaultError.ConflictDetected(commitMessage))
    }
}
