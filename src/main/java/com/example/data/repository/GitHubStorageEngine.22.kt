/*
 * Commits a batch of file changes to a GitHub branch as one new commit through the Git data
 * endpoints. It reads the branch ref, that commit's tree and the base tree. A caller-supplied
 * builder turns the existing nodes into new tree entries. It then creates a tree and a commit
 * whose only parent is the old head, and moves the ref without force. Each read or create step
 * returns its error at once, so later steps run only after every earlier one succeeds. A rejected
 * ref move is logged as a local conflict event, and thrown exceptions become typed vault errors.
 */
package com.example.data.repository

import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.data.remote.GitHubCreateCommitRequest
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.data.remote.GitHubCreateTreeRequest
import com.example.data.remote.GitHubNetworkFactory
import com.example.data.remote.GitHubTreeNode
import com.example.data.remote.GitHubUpdateRefRequest
import com.example.domain.model.RepoConfig
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no state beyond its two collaborators, and every call reads fresh data from GitHub.
 * Concurrent writers are therefore caught only by the final ref update.
 */
class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory,
    private val vaultDao: VaultDao
) {

    /**
     * Mutate a GitHub repository tree atomically.
     * Gets the current branch reference, its commit and the base git tree, builds the new tree via builder,
     * creates a git tree and commit, and updates the branch ref without forcing.
     * Detects conflicts (409/422) and records a conflict sync event.
     */
    suspend fun mutateTreeAtomically(
        config: RepoConfig,
        commitMessage: String,
        builder: (List<GitHubTreeNode>) -> List<GitHubCreateTreeEntry>
    ): VaultResult<Unit> {
        // Each step's error is returned unchanged, so the caller sees the first failing step. The
        // casts after each check hold because an error has already returned.
        return try {
            // 1. Get branch ref
            val branchRefResult = executeSafely {
                apiService.getBranchRef(config.owner, config.repo, encodePathSegments(config.defaultBranch))
            }
            if (branchRefResult is VaultResult.Error) return branchRefResult
            // The head commit SHA read here becomes the new commit's sole parent. If the branch
            // moves after this read, the non-forced update at the end is refused.
            val refSha = (branchRefResult as VaultResult.Success).data.gitObject.sha

            // 2. Get git commit
            val gitCommitResult = executeSafely {
                apiService.getGitCommit(config.owner, config.repo, refSha)
            }
            if (gitCommitResult is VaultResult.Error) return gitCommitResult
            // This tree SHA is both the tree fetched next and the base the new tree is layered on.
            val baseTreeSha = (gitCommitResult as VaultResult.Success).data.tree.sha

            // 3. Get base tree
            val baseTreeResult = executeSafely {
                apiService.getGitTree(config.owner, config.repo, baseTreeSha, 1)
            }
            if (baseTreeResult is VaultResult.Error) return baseTreeResult
            val baseTree = (baseTreeResult as VaultResult.Success).data.tree

            // 4. Build tree entries
            val entries = builder(baseTree)
            // An empty entry list creates no tree, commit or ref update, and the call still
            // reports success.
            if (entries.isEmpty()) {
                return VaultResult.Success(Unit) // No change to perform
            }

            // Adapter that keeps null fields in the serialized request
            val requestJsonAdapter = networkFactory.moshi.adapter(GitHubCreateTreeRequest::class.java).serializeNulls()

            // 5. Create tree
            val treeJson = GitHubCreateTreeRequest(baseTreeSha, entries)
            // Built by hand with the null-keeping adapter and sent as a raw UTF-8 JSON body, so
            // fields set to null appear in the request instead of being dropped.
            val treeJsonStr = requestJsonAdapter.toJson(treeJson)
            val createTreeResult = executeSafely {
                apiService.createGitTree(config.owner, config.repo, treeJsonStr!!.toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            if (createTreeResult is VaultResult.Error) return createTreeResult
            val newTreeSha = (createTreeResult as VaultResult.Success).data.sha

            // 6. Create commit
            val createCommitResult = executeSafely {
                // With the previous head as the only parent, moving the ref to this commit is a
                // fast-forward unless the branch changed meanwhile.
                apiService.createGitCommit(config.owner, config.repo, GitHubCreateCommitRequest(commitMessage, newTreeSha, listOf(refSha)))
            }
            if (createCommitResult is VaultResult.Error) return createCommitResult
            val newCommitSha = (createCommitResult as VaultResult.Success).data.sha

            // 7. Update branch ref
            val updateRefResponse = apiService.updateBranchRef(
                config.owner,
                config.repo,
                encodePathSegments(config.defaultBranch),
                GitHubUpdateRefRequest(newCommitSha, false)
            )

            if (updateRefResponse.code() == 409 || updateRefResponse.code() == 422) {
                // The CONFLICT event is stored before returning, so the clash stays visible in
                // local sync history.
                vaultDao.insertSyncEvent(SyncEventEntity(eventType = "CONFLICT", description = "Conflict detected while updating repository branch."))
                return VaultResult.Error(VaultError.ConflictDetected(commitMessage))
            }

            if (!updateRefResponse.isSuccessful) {
                return VaultResult.Error(mapHttpFailure(updateRefResponse))
            }
            VaultResult.Success(Unit)
        } catch (e: CancellationException) {
            // Kotlin coroutines' CancellationException is this JVM type and subclasses
            // IllegalStateException. This catch must come first, or cancellation would be turned
            // into an InvalidInput result.
            throw e
        } catch (e: IOException) {
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: IllegalStateException) {
            VaultResult.Error(VaultError.InvalidInput(e.message ?: "Invalid operation."))
        } catch (e: Exception) {
            // The exception message passes through TokenSanitizer before it is placed in the
            // error.
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message)))
        }
    }
}
