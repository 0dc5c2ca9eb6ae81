/*
 * Lists one folder of the connected repository on the IO dispatcher, stores the listing in the
 * local vault cache and returns it as domain items. listDirectory first needs a repository config
 * snapshot and a non-blank token from ensureTokenLoaded, and only then calls the API service. A
 * successful listing replaces the cached rows for that folder wholesale. Failures become
 * VaultResult errors, while cancellation is rethrown.
 */
package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.data.local.VaultDao
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GitHubStorageEngine(
    private val preferencesStore: PreferencesStore,
    private val vaultDao: VaultDao
) {

    suspend fun listDirectory(directoryPath: String): VaultResult<List<VaultItem>> {
        return withContext(Dispatchers.IO) {
            val config = preferencesStore.getRepoConfigSnapshot()
                ?: return@withContext VaultResult.Error(
                    VaultError.InvalidInput("No repository connected.")
                )
            if (ensureTokenLoaded().isNullOrBlank()) {
                return@withContext VaultResult.Error(VaultError.InvalidToken())
            }

            // Leading and trailing slashes are stripped, so "/notes/" and "notes" use the same
            // cache key "notes", and the root becomes the empty string.
            val safePath = directoryPath.trim('/')
            try {
                val service = getApiService()

                val response = service.listContents(
                    config.owner,
                    config.repo,
                    encodePathSegments(safePath),
                    config.defaultBranch
                )

                // A 404 counts as an empty folder when its message mentions "empty" or when the
                // path is the root; the cached folder is then cleared. Any other 404 becomes
                // RepositoryNotFound.
                if (response.code() == 404) {
                    val errorMessage = parseErrorMessage(response)
                    if (errorMessage.contains("empty", ignoreCase = true)) {
                        vaultDao.replaceDirectoryContents(safePath, emptyList())
                        return@withContext VaultResult.Success(emptyList())
                    } else if (safePath.isEmpty()) {
                        vaultDao.replaceDirectoryContents(safePath, emptyList())
                        return@withContext VaultResult.Success(emptyList())
                    } else {
                        return@withContext VaultResult.Error(
                            VaultError.RepositoryNotFound("Folder '$safePath' not found.")
                        )
                    }
                }

                // This check runs after the 404 branch, so only the remaining failures go to
                // mapHttpFailure.
                if (!response.isSuccessful) {
                    return@withContext VaultResult.Error(mapHttpFailure(response))
                }

                // Cached entries of this folder, keyed by path.
                val existing = vaultDao.getDirectorySnapshot(safePath).associateBy { it.path }

                // A null body is treated as an empty listing, so the cached folder is cleared.
                val rawContents = response.body() ?: emptyList()
                val entities = rawContents.toVaultEntities(config, safePath, existing)

                vaultDao.replaceDirectoryContents(safePath, entities)

                val domainItems = entities.map { it.toDomain() }
                VaultResult.Success(domainItems)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                VaultResult.Error(VaultError.NetworkUnavailable())
            } catch (e: Exception) {
                VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message)))
            }
        }
    }
}
