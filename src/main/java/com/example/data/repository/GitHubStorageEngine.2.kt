/*
 * Connects the app to a GitHub repository. It validates the token format, checks that the
 * repository exists and that the token can write to it, picks the branch, and detects whether the
 * repository is empty. It then saves the configuration and rebuilds the local file index from
 * scratch. Progress goes to onStep in a fixed order: VERIFYING_TOKEN, CHECKING_REPO,
 * DETECTING_BRANCH, SYNCING_INDEX. The new token becomes active before any request, and every
 * failure path puts the previous token back.
 */
package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.domain.model.ConnectionStep
import com.example.domain.model.ParsedRepository
import com.example.domain.model.RepoConfig
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenMasker
import com.example.security.TokenSanitizer
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao
) {
    /**
     * Holds the token currently in effect; null until a connection attempt sets it.
     */
    private val activeToken = AtomicReference<String?>()

    /**
     * Async Connection flow to validate token, repo existence and create config.
     */
    suspend fun connectParsedRepository(
        parsedRepo: ParsedRepository,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit
    ): VaultResult<RepoConfig> {
        // 1. Token validation
        val cleaned = when (val tokenResult = RepoUrlParser.validateTokenFormat(rawToken)) {
            is VaultResult.Success -> tokenResult.data
            is VaultResult.Error -> return tokenResult
        }

        // The previous token is kept so that each early return and catch branch can restore it
        // after a failed attempt.
        val oldToken = activeToken.get()
        activeToken.set(cleaned)

        return try {
            onStep(ConnectionStep.VERIFYING_TOKEN)
            
            // Try to load user profile (if token has user permissions; otherwise it's fine)
            val userId: Long = runCatching {
                val resp = getApiService().getAuthenticatedUser()
                if (resp.isSuccessful) {
                    // A missing body or id gives 0L, as does a non-success response or any
                    // exception caught by runCatching, so connecting never depends on the profile
                    // call.
                    resp.body()?.id ?: 0L
                } else {
                    0L
                }
            }.getOrDefault(0L)

            // Verify repository access
            val repoResult = executeSafely { getApiService().getRepository(parsedRepo.owner, parsedRepo.repo) }
            // executeSafely reports failure as an Error value rather than throwing, so the token
            // is restored here by hand.
            if (repoResult is VaultResult.Error) {
                activeToken.set(oldToken)
                return repoResult
            }
            // The cast holds because the Error case has already returned.
            val repoData = (repoResult as VaultResult.Success).data
            onStep(ConnectionStep.CHECKING_REPO)

            // Permissions check (push/admin/maintain rights)
            if (repoData.permissions != null && 
                !repoData.permissions.push && 
                !repoData.permissions.admin && 
                !repoData.permissions.maintain) {
                // The token is rejected only when permissions are present and push, admin and
                // maintain are all false; null permissions skip the check.
                activeToken.set(oldToken)
                return VaultResult.Error(VaultError.PermissionDenied("This token has read-only access. Grant Contents (Read & Write) permission."))
            }

            onStep(ConnectionStep.DETECTING_BRANCH)
            // A blank default branch falls back to "main".
            val branch = repoData.defaultBranch.ifBlank { "main" }

            // Detect Empty Repo by pinging root contents
            val verifyContents = getApiService().listContents(parsedRepo.owner, parsedRepo.repo, "", branch)
            // A 404 counts as an empty repository only if its message contains "empty"; any other
            // 404 leaves isEmpty false and the connection continues. Other failed codes abort the
            // attempt.
            val isEmpty = if (verifyContents.code() == 404) {
                val msg = parseErrorMessage(verifyContents)
                msg.contains("empty", ignoreCase = true)
            } else if (!verifyContents.isSuccessful) {
                val failure = mapHttpFailure(verifyContents)
                activeToken.set(oldToken)
                return VaultResult.Error(failure)
            } else {
                false
            }

            // canPush defaults to true when the API returns no permissions.
            val config = RepoConfig(
                owner = parsedRepo.owner,
                repo = parsedRepo.repo,
                repoUrl = parsedRepo.normalizedHttpsUrl,
                defaultBranch = branch,
                isPrivate = repoData.private,
                canPush = repoData.permissions?.push ?: true,
                tokenFingerprint = TokenMasker.mask(cleaned),
                clonedAt = System.currentTimeMillis(),
                baselineRepoSizeKb = repoData.size,
                isEmptyRepo = isEmpty,
                connectedUserId = userId
            )

            onStep(ConnectionStep.SYNCING_INDEX)
            // Save configuration
            preferencesStore.saveConnection(config, cleaned)
            
            // Clean caches
            vaultDao.clearAllFiles()
            // Cached files and pending operations are cleared after the new connection is saved,
            // so nothing from an earlier repository remains.
            vaultDao.clearPendingOps()

            if (isEmpty) {
                // An empty repository has nothing to index, so only the sync metadata is recorded.
                preferencesStore.updateSyncMeta(System.currentTimeMillis(), null, "Connected (Empty repository)", true, repoData.size)
            } else {
                // The root listing fetched by the emptiness check is reused as the first index
                // entries under path "".
                val listVal = verifyContents.body() ?: emptyList()
                val initialEntities = listVal.toVaultEntities(config, "")
                vaultDao.replaceDirectoryContents("", initialEntities)
                
                // Fetch the complete repository tree; its result does not affect the connection
                syncRepositoryTreeInternal(config)
            }

            // Log connection success
            val logMsg = "Connected to ${config.fullName} (${config.defaultBranch})"
            vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = logMsg))

            VaultResult.Success(config)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates and is not reported as a failed
            // connection.
            throw e
        } catch (e: IOException) {
            activeToken.set(oldToken)
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: Exception) {
            activeToken.set(oldToken)
            // The exception message passes through TokenSanitizer, and an empty result falls back
            // to "Connection failed."
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message).takeIf { it.isNotEmpty() } ?: "Connection failed."))
        }
    }

}
