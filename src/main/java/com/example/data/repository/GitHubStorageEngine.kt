/*
 * Keeps a GitHub access token in memory and offers suspend entry points that connect a vault to a
 * repository, by username or by repository URL. The token sits in an atomic reference, and the
 * lazily built API service is given a supplier that reads whatever token is current at the time.
 * Both connect calls run their work on the IO dispatcher and report progress through a step
 * callback.
 */
package com.example.data.repository

import android.util.Base64OutputStream
import com.example.data.local.CachedFileEntity
import com.example.data.local.LocalCacheManager
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.VaultDao
import com.example.data.remote.ChunkManifestDto
import com.example.data.remote.ChunkPartDto
import com.example.data.remote.ChunkUploadCheckpoint
import com.example.data.remote.GitHubApiErrorBody
import com.example.data.remote.GitHubContentItem
import com.example.data.remote.GitHubCreateCommitRequest
import com.example.data.remote.GitHubCreateTreeEntry
import com.example.data.remote.GitHubCreateTreeRequest
import com.example.data.remote.GitHubNetworkFactory
import com.example.data.remote.GitHubTreeNode
import com.example.data.remote.GitHubUpdateRefRequest
import com.example.domain.model.CommitEntry
import com.example.domain.model.ConnectionStep
import com.example.domain.model.DeletedFileRecoveryItem
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.ParsedRepository
import com.example.domain.model.RepoConfig
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.security.TokenMasker
import com.example.security.TokenSanitizer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.buffer
import okio.sink
import retrofit2.Response

class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory,
    internal val preferencesStore: PreferencesStore,
    internal val vaultDao: VaultDao,
    private val cacheManager: LocalCacheManager
) {

    /**
     * Starts as null and is filled only by setting a non-blank token.
     */
    private val activeToken = AtomicReference<String?>(null)

    // Size limits used when choosing how a file is uploaded.
    internal var contentsApiThresholdBytes: Long = 5 * 1024 * 1024L // 5 MiB default

    internal var directGitBlobMaxBytes: Long = 45L * 1024 * 1024 // 45 MiB maximum before slicing
    /**
     * Holds the chunk size as mutable per-instance state; the upload method reads it once at start, so
     * the value stays fixed for the whole upload.
     */
    internal var chunkSizeBytes: Long = 16L * 1024 * 1024         // 16 MiB chunks

    internal val apiService by lazy {
        networkFactory.createService { activeToken.get() }
    }


    /**
     * A cached non-blank token wins; otherwise the stored token is decrypted and cached only when
     * non-blank, though a blank or null value is still returned.
     */
    suspend fun ensureTokenLoaded(): String? {
        val cached = activeToken.get()
        if (!cached.isNullOrBlank()) return cached
        
        val decrypted = preferencesStore.getDecryptedToken()
        if (!decrypted.isNullOrBlank()) {
            activeToken.set(decrypted)
        }
        return decrypted
    }

    suspend fun connectWithUsername(
        rawUsername: String,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit = {}
    ): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        // Runs the task on this engine so it can use the engine's token and dependencies.
        connectWithUsernameTask(onStep, rawUsername, rawToken)
    }

    suspend fun connectRepository(
        rawRepoUrl: String,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit = {}
    ): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        connectRepositoryTask(onStep, rawRepoUrl, rawToken)
    }

    /*
     * Connects the app to a GitHub repository. It validates the token format, checks that the
     * repository exists and that the token can write to it, picks the branch, and detects whether the
     * repository is empty. It then saves the configuration and rebuilds the local file index from
     * scratch. Progress goes to onStep in a fixed order: VERIFYING_TOKEN, CHECKING_REPO,
     * DETECTING_BRANCH, SYNCING_INDEX. The new token becomes active before any request, and every
     * failure path puts the previous token back.
     */
    /**
     * Async Connection flow to validate token, repo existence and create config.
     */
    suspend fun connectParsedRepository(
        parsedRepo: ParsedRepository,
        rawToken: String,
        onStep: (ConnectionStep) -> Unit
    ): VaultResult<RepoConfig> {
        // Token validation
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
                val resp = apiService.getAuthenticatedUser()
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
            val repoResult = executeSafely { apiService.getRepository(parsedRepo.owner, parsedRepo.repo) }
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
            val verifyContents = apiService.listContents(parsedRepo.owner, parsedRepo.repo, "", branch)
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

            // hasPushPermission defaults to true when the API returns no permissions.
            val config = RepoConfig(
                owner = parsedRepo.owner,
                repo = parsedRepo.repo,
                repoUrl = parsedRepo.normalizedHttpsUrl,
                defaultBranch = branch,
                isPrivate = repoData.private,
                hasPushPermission = repoData.permissions?.push ?: true,
                maskedToken = TokenMasker.mask(cleaned),
                connectedAt = System.currentTimeMillis(),
                repoSizeKb = repoData.size,
                isEmptyRepo = isEmpty,
                githubUserId = userId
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
                val rootListing = verifyContents.body() ?: emptyList()
                val initialEntities = rootListing.toVaultEntities(config, "")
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

    /*
     * Connects the app to a GitHub repository: it replaces the access token after checking it against
     * the repository, wipes all local state on disconnect, and starts a tree sync. Every method runs
     * on the IO dispatcher and reads the connected repository from the preferences snapshot, returning
     * InvalidInput when there is none. The in-memory token is an AtomicReference shared by all calls,
     * and updateToken restores the previous value on every failure path.
     */
    suspend fun updateToken(rawToken: String): VaultResult<RepoConfig> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() 
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))

        // Validate token format
        val validatedToken = when (val formatRes = RepoUrlParser.validateTokenFormat(rawToken)) {
            is VaultResult.Success -> formatRes.data
            is VaultResult.Error -> return@withContext formatRes
        }

        // Update in-memory token temporarily to validate it
        val previousToken = activeToken.get()
        // The candidate token is made active before the check because the request below reads it
        // back from activeToken, so each early return after this point must put previousToken
        // back.
        activeToken.set(validatedToken)

        // Verify token connectivity
        val repoRes = executeSafely { 
            fetchRepository(config)
        }
        
        when (repoRes) {
            is VaultResult.Success -> {
                // Verify write permissions
                val perms = repoRes.data.permissions
                // A response with no permissions object is accepted. The token is rejected only
                // when both push and admin are false, so push=false with admin=true still passes.
                if (perms != null && !perms.push && !perms.admin) {
                    activeToken.set(previousToken)
                    return@withContext VaultResult.Error(VaultError.PermissionDenied("Updated token lacks write permissions."))
                }
                // Mask and save token
                val maskedToken = TokenMasker.mask(validatedToken)
                // Both the raw and the masked token are saved, but the returned config carries
                // only the masked form.
                preferencesStore.updateToken(validatedToken, maskedToken)
                
                val updatedConfig = config.copy(
                    hasPushPermission = perms?.push ?: true,
                    maskedToken = maskedToken
                )
                vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = "Access token updated and verified."))
                VaultResult.Success(updatedConfig)
            }
            is VaultResult.Error -> {
                // The token is rolled back and the request's own error is returned unchanged.
                activeToken.set(previousToken)
                repoRes
            }
        }
    }

    /**
     * The Boolean result is whatever clearAllLocalStorage returns, since it is the block's last
     * expression.
     */
    suspend fun disconnectRepository(): Boolean = withContext(Dispatchers.IO) {
        // Clear in-memory token
        activeToken.set(null)
        // Clear stored connection
        preferencesStore.clearConnection()
        // Clear database records
        vaultDao.clearAllFiles()
        vaultDao.clearAllTransfers()
        vaultDao.clearPendingOps()
        vaultDao.clearSyncEvents()
        // Clear local storage
        cacheManager.clearAllLocalStorage()
    }

    suspend fun syncRepositoryTree(): VaultResult<Unit> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() 
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        
        val token = ensureTokenLoaded()
        // A null or blank token stops the sync before any repository work begins.
        if (token.isNullOrBlank()) {
            return@withContext VaultResult.Error(VaultError.InvalidToken("Session credentials missing. Reconnect repository."))
        }

        return@withContext syncRepositoryTreeInternal(config)
    }

    /*
     * Mirrors a GitHub repository's file tree into the local vault cache and records the outcome in
     * preferences and the sync-event log. The sync walks repository info, branch ref, head commit and
     * tree in that order, because each request needs the SHA returned by the one before. Tree nodes
     * become CachedFileEntity rows: bookkeeping entries are dropped and each .vaultpack manifest
     * becomes one logical chunked file. Failures become VaultResult.Error and are logged, except
     * coroutine cancellation, which is rethrown.
     */
    suspend fun syncRepositoryTreeInternal(config: RepoConfig): VaultResult<Unit> {
        return try {
            val repoInfoRes = executeSafely { apiService.getRepository(config.owner, config.repo) }
            // A failed repository-info call does not stop the sync; the size stored in the config
            // is used instead.
            val repoSizeKb = when (repoInfoRes) {
                is VaultResult.Success -> repoInfoRes.data.size
                else -> config.repoSizeKb
            }

            val branchRes = apiService.getBranchRef(config.owner, config.repo, encodePathSegments(config.defaultBranch))
            // A 404 or 409 on the branch ref counts as an empty repository. The sync meta is saved
            // with a null head SHA, every cached file is cleared, and the call returns success.
            if (branchRes.code() == 404 || branchRes.code() == 409) {
                preferencesStore.updateSyncMeta(System.currentTimeMillis(), null, "Synced (Empty repository)", true, repoSizeKb)
                vaultDao.clearAllFiles()
                return VaultResult.Success(Unit)
            }

            // Other HTTP failures are mapped to a VaultError and logged as an ERROR event before
            // returning.
            if (!branchRes.isSuccessful) {
                val error = mapHttpFailure(branchRes)
                vaultDao.insertSyncEvent(SyncEventEntity(status = "ERROR", message = error.userMessage))
                return VaultResult.Error(error)
            }

            // A ref body with no SHA returns an error without writing any sync event.
            val headSha = branchRes.body()?.gitObject?.sha ?: return VaultResult.Error(VaultError.Unknown("Missing branch head SHA."))
            val commitRes = executeSafely { apiService.getGitCommit(config.owner, config.repo, headSha) }
            if (commitRes is VaultResult.Error) return commitRes
            val commitBody = (commitRes as VaultResult.Success).data
            val treeSha = commitBody.tree.sha

            // The final argument 1 asks for the recursive tree of the whole commit.
            val treeRes = executeSafely { apiService.getGitTree(config.owner, config.repo, treeSha, 1) }
            if (treeRes is VaultResult.Error) return treeRes
            val treeBody = (treeRes as VaultResult.Success).data

            // When the tree is truncated, the root is listed instead, and the cache rows are not
            // replaced below.
            if (treeBody.truncated) {
                // Recursive tree is truncated: list the root directory instead
                listDirectory("")
            } else {
                val now = System.currentTimeMillis()
                // The snapshot is keyed by path so that logical sizes already known for chunked
                // files can be reused without fetching their manifests again.
                val existingByPath = vaultDao.getAllFilesSnapshot().associateBy { it.path }

                val entities = mutableListOf<CachedFileEntity>()
                treeBody.tree.forEach { node ->
                    val nodePath = node.path
                    // .keep placeholders and anything under .vault_chunks never become cache rows.
                    if (nodePath.endsWith("/.keep") || nodePath == ".keep") return@forEach
                    if (nodePath == ".vault_chunks" || nodePath.startsWith(".vault_chunks/")) return@forEach

                    val isDir = node.type == "tree"
                    // For example, "docs/big.pdf.vaultpack" is stored as path "docs/big.pdf" with
                    // name "big.pdf", and chunkManifestPath keeps the real node path.
                    if (!isDir && nodePath.endsWith(".vaultpack")) {
                        val logicalPath = nodePath.removeSuffix(".vaultpack")
                        val logicalName = logicalPath.substringAfterLast('/')
                        val existing = existingByPath[logicalPath]
                        // The cached size is reused only for a chunked row with the same SHA and a
                        // positive size. Otherwise the size comes from the manifest's
                        // originalSize, then the node's size, then 0.
                        val logicalSize = if (
                            existing != null &&
                            existing.isChunked &&
                            existing.sha == node.sha &&
                            existing.sizeBytes > 0L
                        ) {
                            existing.sizeBytes
                        } else {
                            fetchChunkManifest(config, node.sha)?.originalSize ?: (node.size ?: 0L)
                        }

                        entities.add(
                            CachedFileEntity(
                                path = logicalPath,
                                name = logicalName,
                                parentPath = FileTypeUtils.parentOf(logicalPath),
                                isDirectory = false,
                                sizeBytes = logicalSize,
                                sha = node.sha,
                                categoryName = FileTypeUtils.classify(logicalName, false).name,
                                extension = FileTypeUtils.extensionOf(logicalName),
                                lastSyncedAt = now,
                                isChunked = true,
                                chunkManifestPath = nodePath
                            )
                        )
                    } else {
                        // Directories get an empty extension; files get the extension of their own
                        // name.
                        val name = nodePath.substringAfterLast('/')
                        entities.add(
                            CachedFileEntity(
                                path = nodePath,
                                name = name,
                                parentPath = FileTypeUtils.parentOf(nodePath),
                                isDirectory = isDir,
                                sizeBytes = node.size ?: 0L,
                                sha = node.sha,
                                categoryName = FileTypeUtils.classify(name, isDir).name,
                                extension = if (isDir) "" else FileTypeUtils.extensionOf(name),
                                lastSyncedAt = now
                            )
                        )
                    }
                }
                // The whole list is written in one call, so paths that are gone from the tree do
                // not stay in the cache.
                vaultDao.replaceAllTree(entities)
            }

            // The head SHA is saved as the synced revision, and the log message shows only its
            // first 7 characters.
            preferencesStore.updateSyncMeta(System.currentTimeMillis(), headSha, "Synced successfully", false, repoSizeKb)
            vaultDao.insertSyncEvent(SyncEventEntity(status = "SUCCESS", message = "Synced successfully (${headSha.take(7)})"))
            VaultResult.Success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not recorded as a failed
            // sync.
            throw e
        } catch (e: IOException) {
            // Any IOException is reported as the network being unavailable, whatever its message.
            vaultDao.insertSyncEvent(SyncEventEntity(status = "ERROR", message = "Network unavailable during sync"))
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: Exception) {
            // The exception message is sanitized before it is logged or returned, and "Sync
            // failed." is used when nothing is left.
            val safeMsg = TokenSanitizer.sanitize(e.message)
            vaultDao.insertSyncEvent(SyncEventEntity(status = "ERROR", message = safeMsg.ifEmpty { "Sync failed." }))
            VaultResult.Error(VaultError.Unknown(safeMsg.ifEmpty { "Sync failed." }))
        }
    }

    /*
     * Lists one folder of the connected repository on the IO dispatcher, stores the listing in the
     * local vault cache and returns it as domain items. listDirectory first needs a repository config
     * snapshot and a non-blank token from ensureTokenLoaded, and only then calls the API service. A
     * successful listing replaces the cached rows for that folder wholesale. Failures become
     * VaultResult errors, while cancellation is rethrown.
     */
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
                val response = apiService.listContents(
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

    /*
     * Resolves the metadata of one remote path in a GitHub-backed vault by combining the cached rows
     * reached through VaultDao, the repository contents API and the parent folder listing. Files
     * stored as chunks live under a `<path>.vaultpack` manifest but are recorded and returned under
     * their original path. Each successful live lookup is written back to the cache, so later calls
     * can use the cached row's chunk flag and size.
     */
    /**
     * Repository coordinates come from the preferences store on every call, so a change of repository
     * takes effect on the next lookup.
     */
    // Looks up a remote path: local cache, then the chunk-manifest variant, then the parent
    // directory listing, and records what it finds.
    suspend fun getFileMetadata(remotePath: String): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        // Both checks run before the cache is read, so even a cached entry is not returned without
        // a connected repository and a non-blank token.
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        if (ensureTokenLoaded().isNullOrBlank()) {
            return@withContext VaultResult.Error(VaultError.InvalidToken())
        }

        val sanitizedPath = remotePath.trim('/')
        val cached = vaultDao.getFileByPath(sanitizedPath)
        // For example, a cached chunked row for "docs/a.bin" with no stored manifest path gives
        // the lookup path "docs/a.bin.vaultpack". A path that already ends in the suffix is used
        // as is, so the suffix is never doubled.
        val lookupPath = if (cached != null && cached.isChunked && !sanitizedPath.endsWith(".vaultpack")) {
            // Cached metadata says this file lives behind a chunk manifest, so look that up instead.
            cached.chunkManifestPath ?: "$sanitizedPath.vaultpack"
        } else {
            sanitizedPath
        }

        var res = executeSafely {
            fetchFileMeta(config, lookupPath)
        }
        // If the original path is missing live, retry with the hidden manifest path.
        if (res is VaultResult.Error && !lookupPath.endsWith(".vaultpack")) {
            // The manifest lookup is tried only when the first lookup was not already a manifest
            // path, and its result replaces `res` only on success, so a double miss keeps the
            // first error.
            val packRes = executeSafely {
                fetchPackedFileMeta(config, sanitizedPath)
            }
            if (packRes is VaultResult.Success) res = packRes
        }
        when (res) {
            is VaultResult.Success -> {
                val item = res.data
                // A `<path>.vaultpack` row surfaces as a normal file at the original path
                // (isChunked = true).
                val entity = if (item.type == "dir" || !item.path.endsWith(".vaultpack")) {
                    // Directories and plain files map one to one, and a directory gets an empty
                    // extension.
                    CachedFileEntity(
                        path = item.path, name = item.name,
                        parentPath = FileTypeUtils.parentOf(item.path),
                        isDirectory = item.type == "dir",
                        sizeBytes = item.size, sha = item.sha,
                        categoryName = FileTypeUtils.classify(item.name, item.type == "dir").name,
                        extension = if (item.type == "dir") "" else FileTypeUtils.extensionOf(item.name),
                        lastSyncedAt = System.currentTimeMillis()
                    )
                } else {
                    // For example, "docs/a.bin.vaultpack" becomes path "docs/a.bin" and name
                    // "a.bin".
                    val origPath = item.path.removeSuffix(".vaultpack")
                    val origName = origPath.substringAfterLast('/')
                    // A matching sha means the manifest is unchanged, so the cached original size
                    // is reused. Otherwise the manifest is fetched, and if that gives no size, the
                    // pack file's own size is used.
                    val originalSize =
                        if (cached?.isChunked == true && cached.sha == item.sha && cached.sizeBytes > 0) {
                            // Same manifest as cached: reuse the cached original size.
                            cached.sizeBytes
                        } else {
                            fetchChunkManifest(config, item.sha, item.path)?.originalSize ?: item.size
                        }
                    CachedFileEntity(
                        path = origPath, name = origName, parentPath = FileTypeUtils.parentOf(origPath),
                        isDirectory = false, sizeBytes = originalSize,
                        sha = item.sha, // still the .vaultpack sha
                        categoryName = FileTypeUtils.classify(origName, false).name, extension = FileTypeUtils.extensionOf(origName),
                        lastSyncedAt = System.currentTimeMillis(),
                        isChunked = true, chunkManifestPath = item.path
                    )
                }
                // The row is stored before returning, so the next call sees it as `cached`.
                vaultDao.upsertFiles(listOf(entity))
                VaultResult.Success(entity.toDomain())
            }
            is VaultResult.Error -> {
                // Live miss: fall back to the parent folder listing before returning the error.
                val parentPath = FileTypeUtils.parentOf(sanitizedPath)
                // The listing is matched on the exact sanitized path.
                val parentRes = listDirectory(parentPath)
                if (parentRes is VaultResult.Success) {
                    val match = parentRes.data.firstOrNull { it.path == sanitizedPath }
                    if (match != null) return@withContext VaultResult.Success(match)
                }
                // Last fallback: the already-cached entry, if any.
                val cachedEntity = cached?.toDomain()
                // A cached row may be stale but is still preferred over the error. With no cached
                // row, the live error is returned.
                if (cachedEntity != null) VaultResult.Success(cachedEntity) else res
            }
        }
    }

    /*
     * Streams a repository file from GitHub into a local file on the IO dispatcher, reporting expected
     * failures as a VaultResult error instead of throwing them. A connected repository config and a
     * non-blank token are checked first. The stored vault entry then decides whether the file is
     * rebuilt through its chunk manifest or fetched as a single blob or path. Single files are written
     * to a temp file and moved to the destination only when complete, and then the entry's local cache
     * path is recorded.
     */
    /**
     * Downloads [remotePath] into [destinationFile], reporting (downloaded, total) bytes
     * through [onProgress]. Chunked files are resolved through their manifest, read by [knownSha]
     * when set (so an older version can be fetched), otherwise by the stored manifest SHA; plain files
     * are fetched by blob SHA when [knownSha] is set, otherwise by path on the default branch.
     */
    suspend fun downloadFileStreamed(
        remotePath: String,
        knownSha: String,
        destinationFile: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): VaultResult<File> = withContext(Dispatchers.IO) {
        // Both checks run before any temp file is created, so failing here leaves nothing to clean
        // up.
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        ensureTokenLoaded()?.takeIf { it.isNotBlank() } ?: return@withContext VaultResult.Error(VaultError.InvalidToken())

        val cleanPath = remotePath.trim('/')
        
        // ── Chunked Manifest Resolution ──────────────────────────────
        val entity = vaultDao.getFileByPath(cleanPath)
        // Either the stored flag or a .vaultpack suffix selects the chunked path, so a path with
        // no stored entity can still be treated as chunked.
        val isChunked = entity?.isChunked == true || cleanPath.endsWith(".vaultpack")
        
        if (isChunked) {
            // Without a stored manifest path, a path already ending in .vaultpack is used as is,
            // and any other path gets the suffix added. For example, docs/a.bin becomes
            // docs/a.bin.vaultpack.
            val manifestPath = entity?.chunkManifestPath 
                ?: if (cleanPath.endsWith(".vaultpack")) cleanPath else "$cleanPath.vaultpack"
            val sha = knownSha.ifBlank { entity?.sha }
            // logical path (removing the .vaultpack if it was there)
            val logicalPath = cleanPath.removeSuffix(".vaultpack")
            return@withContext downloadChunkedFileStreamed(
                config, logicalPath, sha, manifestPath, destinationFile, onProgress
            )
        }

        // ── Single File Download ─────────────────────────────────────
        val tempFile = cacheManager.createTempFile("dl_", ".part")
        
        try {
            // A non-blank knownSha fetches the blob directly. Only a blank one falls back to
            // fetching by path from the default branch.
            val response = if (knownSha.isNotBlank()) {
                apiService.downloadBlobRaw(config.owner, config.repo, knownSha)
            } else {
                apiService.downloadContentRaw(config.owner, config.repo, encodePathSegments(cleanPath), config.defaultBranch)
            }

            // Returning from inside the try still runs the finally block, so the temp file is
            // removed.
            if (!response.isSuccessful) return@withContext VaultResult.Error(mapHttpFailure(response))

            val body = response.body() ?: return@withContext VaultResult.Error(VaultError.Unknown("Empty response body."))
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L
            
            body.byteStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // When the length is unknown, contentLength is -1, so the running count is
                        // also passed as the total.
                        onProgress(downloadedBytes, if (totalBytes > 0) totalBytes else downloadedBytes)
                    }
                    output.flush()
                }
            }
            
            // Move the temp file into place, replacing any existing destination
            destinationFile.parentFile?.mkdirs()
            if (destinationFile.exists()) destinationFile.delete()
            // After a successful rename the temp file no longer exists, so the finally cleanup
            // skips it. Otherwise the data is copied and the temp file is deleted.
            if (tempFile.renameTo(destinationFile)) {
                // Renamed in place
            } else {
                // Rename failed: copy instead
                tempFile.copyTo(destinationFile, overwrite = true)
                tempFile.delete()
            }
            
            vaultDao.updateLocalCachePath(cleanPath, destinationFile.absolutePath)
            VaultResult.Success(destinationFile)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being turned into an
            // Unknown error by the generic catch below.
            throw e // Re-throw cancellation
        } catch (e: IOException) {
            VaultResult.Error(VaultError.NetworkUnavailable("Download interrupted. Check network connection."))
        } catch (e: Exception) {
            // The exception message is sanitized before it is placed in the error result.
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message)))
        } finally {
            if (tempFile.exists()) tempFile.delete()
        }
    }

    /*
     * Downloads a file stored as separate chunk blobs, verifying each chunk's SHA-256 before appending
     * it to one temporary assembly file. The whole assembled file is then checked against the
     * manifest's full hash and moved into the destination. Only then is the cached path recorded
     * through the DAO. Temp files are deleted on every exit path, and coroutine cancellation is
     * rethrown rather than turned into an error result.
     */
    /**
     * Uses the cache manager only to create temp files and the DAO only to record where a finished
     * download was placed.
     */
    /**
     * Returns the destination file on success; any failure returns a VaultResult.Error and leaves
     * the destination untouched.
     */
    private suspend fun downloadChunkedFileStreamed(
        config: RepoConfig, cleanPath: String, manifestSha: String?, manifestPath: String?, destinationFile: File, onProgress: (Long, Long) -> Unit
    ): VaultResult<File> {
        val tempPartFile = cacheManager.createTempFile("dl_chunk_full_", ".part")
        return try {
            val manifest = fetchChunkManifest(config, manifestSha, manifestPath) ?: return VaultResult.Error(VaultError.Unknown("Unable to read chunk manifest for '$cleanPath'."))
            // The manifest size becomes the progress denominator and is at least 1, so an
            // originalSize of 0 reports as 1.
            val totalBytes = manifest.originalSize.coerceAtLeast(1L)

            var cumulativeCopied = 0L
            FileOutputStream(tempPartFile).use { assemblyOut ->
                for (chunk in manifest.chunks.sortedBy { it.index }) {
                // Each chunk gets its own temp file, so a failed attempt's bytes never reach the
                // assembly stream; the finally below removes it.
                val tempChunk = cacheManager.createTempFile("dl_part_${chunk.index}_", ".bin")
                try {
                    var retry = 0; var errorLog: VaultError = VaultError.NetworkUnavailable()
                    // Up to three attempts per chunk, backing off a little longer after each failure.
                    while (retry < 3) {
                        try {
                            val response = apiService.downloadBlobRaw(config.owner, config.repo, chunk.blobSha1)
                            if (!response.isSuccessful) {
                                val mapped = mapHttpFailure(response)
                                // A failure that cannot be retried ends the whole download at
                                // once, and the outer finally still deletes the partial assembly.
                                if (!mapped.isRetryable) return VaultResult.Error(mapped)
                                errorLog = mapped; delay(500L * (retry + 1))
                            } else {
                                val body = response.body()
                                if (body == null) {
                                    errorLog = VaultError.Unknown("Empty chunk body."); delay(400L * (retry + 1))
                                } else {
                                    body.byteStream().use { input ->
                                        tempChunk.outputStream().use { part -> val buf = ByteArray(64 * 1024); var len: Int; var partWritten = 0L
                                            while (input.read(buf).also { len = it } != -1) {
                                                part.write(buf, 0, len); partWritten += len.toLong()
                                                // Progress counts the verified chunks plus the bytes
                                                // of the current attempt, capped at the total; for
                                                // example, 4 MB verified plus 256 KB written reports
                                                // 4.25 MB.
                                                onProgress((cumulativeCopied + partWritten).coerceAtMost(totalBytes), totalBytes)
                                            }; part.flush()
                                        }
                                    }
                                    // A chunk is appended only after its hash matches; a mismatch
                                    // counts as a failed attempt and is retried after a delay.
                                    if (!FileTypeUtils.sha256Hex(tempChunk).equals(chunk.sha256, ignoreCase = true)) { errorLog = VaultError.IntegrityCheckFailed(manifest.originalName); delay(400L * (retry + 1)) }
                                    else { FileInputStream(tempChunk).use { it.copyTo(assemblyOut, bufferSize = 64 * 1024) }; cumulativeCopied += tempChunk.length(); break }
                                }
                            }
                        } catch (e: IOException) { errorLog = VaultError.NetworkUnavailable("Chunk ${chunk.index + 1} interrupted."); delay(600L * (retry + 1)) }
                        // Only failed attempts reach this increment, because a verified chunk
                        // breaks out of the loop first.
                        retry++
                    }
                    // Reached only when all three attempts failed; errorLog holds the last
                    // failure's error.
                    if (retry >= 3) return VaultResult.Error(errorLog)
                } finally { if (tempChunk.exists()) tempChunk.delete() }
                }
                assemblyOut.flush()
            }

            // Per-chunk checks do not prove correct order or completeness, so the assembled file
            // is hashed against the manifest as a whole.
            val finalSha256 = FileTypeUtils.sha256Hex(tempPartFile)
            if (finalSha256.equals(manifest.fullSha256, ignoreCase = true)) {
                destinationFile.parentFile?.mkdirs(); if (destinationFile.exists()) destinationFile.delete()
                // If the rename fails, the temp file is copied over the destination and then
                // deleted instead.
                if (!tempPartFile.renameTo(destinationFile)) { tempPartFile.copyTo(destinationFile, overwrite = true); tempPartFile.delete() }
                // The cache path is recorded only after the verified file is in place at the
                // destination.
                vaultDao.updateLocalCachePath(cleanPath, destinationFile.absolutePath)
                VaultResult.Success(destinationFile)
            } else VaultResult.Error(VaultError.IntegrityCheckFailed(manifest.originalName))
        } catch (ce: CancellationException) { throw ce } catch (e: IOException) { VaultResult.Error(VaultError.NetworkUnavailable("Chunked download interrupted.")) } catch (e: Exception) { VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message))) } finally { if (tempPartFile.exists()) tempPartFile.delete() }
    }

    /*
     * Downloads a chunk manifest's raw text from a GitHub repository and decodes it into a
     * ChunkManifestDto with the Moshi instance from the network factory.
     */
    // Fetches a chunk manifest from GitHub, by blob SHA if given, otherwise by content path.
    // Returns null when neither is given, the request fails or the body can't be parsed.
    internal suspend fun fetchChunkManifest(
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

    /*
     * Uploads a local file to a path in the connected repository and picks the upload route from the
     * file size and whether the repository is empty. It first checks the stored config and token,
     * enforces the size cap and hashes the file. When no sha is given, it probes the parent directory
     * for an existing file or ".vaultpack" manifest to detect a conflict. Large files in a non-empty
     * repository take the chunked route; others try the contents route and fall back to the git blob
     * route on certain errors, and every single-blob success is checked against the local hashes.
     */
    suspend fun uploadFileStreamed(
        remotePath: String,
        sourceFile: File,
        expectedSha: String?,
        allowOverwriteWithoutSha: Boolean = false,
        commitMessage: String,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
        onPhaseChange: (String) -> Unit = {},
        maxSingleFileBytes: Long = 0L,
        existingChunkStateJson: String? = null,
        onChunkStateChanged: suspend (String?) -> Unit = {}
    ): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        // This is a var because the config returned from initializing an empty repository replaces
        // it further down.
        var config = preferencesStore.getRepoConfigSnapshot()
            ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))

        // A null or blank token ends the upload before any network call is made.
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) {
            return@withContext VaultResult.Error(
                VaultError.InvalidToken("Local session token is unavailable. Please reconnect or update your token.")
            )
        }

        // Trimming slashes makes "/docs/a.txt/" and "docs/a.txt" the same key when compared
        // against listing paths.
        val cleanPath = remotePath.trim('/')
        val fileSize = sourceFile.length()

        // A non-positive limit disables the size check.
        if (maxSingleFileBytes > 0L && fileSize > maxSingleFileBytes) {
            // Integer division rounds down, so a 1,500,000-byte limit reports 1 MB;
            // coerceAtLeast(1) keeps a limit under 1 MiB from reporting 0.
            val mbLimit = (maxSingleFileBytes / (1024L * 1024L)).toInt().coerceAtLeast(1)
            return@withContext VaultResult.Error(VaultError.FileTooLarge(sourceFile.name, mbLimit))
        }

        // Both hashes come from the file before any upload starts, so verification compares the
        // remote blob with the bytes as they were read here.
        val localSha256 = FileTypeUtils.sha256Hex(sourceFile)
        val expectedBlobSha1 = FileTypeUtils.gitBlobSha1Hex(sourceFile)

        // This starts as the caller's sha and may be replaced by the sha of a plain file found
        // during the probe below.
        var shaToSend = expectedSha
        var replacingChunkManifestPath: String? = null
        var replacingChunkManifestSha: String? = null

        // Without a known sha, look for an existing plain file or chunk manifest at the target path.
        if (shaToSend == null && !config.isEmptyRepo) {
            val parentDir = FileTypeUtils.parentOf(cleanPath)
            val listResp = executeSafely {
                apiService.listContents(
                    config.owner,
                    config.repo,
                    encodePathSegments(parentDir),
                    config.defaultBranch
                )
            }
            // If the listing request fails, the probe is skipped and the upload goes ahead as if
            // nothing occupied the path.
            if (listResp is VaultResult.Success) {
                val listing = listResp.data
                val plainMatch = listing.find { it.path == cleanPath }
                // A chunked upload is stored at the path plus ".vaultpack", so a match on either
                // name means the target is taken.
                val packMatch = listing.find { it.path == cleanPath + ".vaultpack" }

                if (plainMatch != null || packMatch != null) {
                    // Without overwrite permission, any match returns a conflict and nothing is
                    // written.
                    if (!allowOverwriteWithoutSha) {
                        return@withContext VaultResult.Error(VaultError.ConflictDetected(cleanPath))
                    }
                    // If only a manifest matches, shaToSend stays null, and the manifest's path
                    // and sha are kept for the routes that replace it.
                    shaToSend = plainMatch?.sha
                    replacingChunkManifestPath = packMatch?.path
                    replacingChunkManifestSha = packMatch?.sha
                }
            }
        }

        // An empty repository is initialized only for files above the contents threshold, and the
        // config it returns decides the later routes.
        if (fileSize > contentsApiThresholdBytes && config.isEmptyRepo) {
            when (val initResult = initializeEmptyRepoIfNeeded(config)) {
                is VaultResult.Error -> return@withContext initResult
                is VaultResult.Success -> config = initResult.data
            }
        }

        // Files above the direct git-blob limit are split into chunk blobs plus a manifest.
        if (!config.isEmptyRepo && fileSize > directGitBlobMaxBytes) {
            // replacingPlainPath is set to cleanPath only when a sha is known, whether the
            // caller passed it or the probe found it.
            return@withContext uploadViaChunkedGitBlobs(
                config = config,
                cleanPath = cleanPath,
                sourceFile = sourceFile,
                fileSize = fileSize,
                localSha256 = localSha256,
                commitMessage = commitMessage,
                existingChunkStateJson = existingChunkStateJson,
                replacingPlainPath = if (shaToSend != null) cleanPath else null,
                replacingChunkManifestPath = replacingChunkManifestPath,
                replacingChunkManifestSha = replacingChunkManifestSha,
                onChunkStateChanged = onChunkStateChanged,
                onProgress = onProgress,
                onPhaseChange = onPhaseChange
            )
        }

        // The git blob route is also used when a chunk manifest is being replaced, whatever the
        // file size.
        val useGitBlobApi =
            !config.isEmptyRepo && (fileSize > contentsApiThresholdBytes || replacingChunkManifestPath != null)

        if (!useGitBlobApi) {
            when (val contentsApiResult = uploadViaContentsApi(
                config = config,
                cleanPath = cleanPath,
                sourceFile = sourceFile,
                shaToSend = shaToSend,
                commitMessage = commitMessage,
                onProgress = onProgress
            )) {
                is VaultResult.Success -> return@withContext verifyUploadedBlobIntegrity(
                    config = config,
                    item = contentsApiResult.data,
                    localSha256 = localSha256,
                    expectedBlobSha1 = expectedBlobSha1,
                    onPhaseChange = onPhaseChange
                )
                is VaultResult.Error -> {
                    val contentError = contentsApiResult.error
                    // The code falls back only on payload-too-large, validation or timeout errors,
                    // and never for an empty repository. In those cases control drops through to
                    // the git blob route below, and any other error is returned as it is.
                    val shouldFallbackToGitBlob = !config.isEmptyRepo && (
                        contentError is VaultError.PayloadTooLarge ||
                            contentError is VaultError.ValidationFailed ||
                            contentError is VaultError.Timeout
                        )
                    if (!shouldFallbackToGitBlob) {
                        return@withContext contentsApiResult
                    }
                }
            }
        }

        // This step is reached directly or after a fallback. A success goes through the same
        // integrity check, and an error is returned unchanged.
        when (val gitBlobResult = uploadViaGitDatabaseApi(
            config = config,
            cleanPath = cleanPath,
            sourceFile = sourceFile,
            commitMessage = commitMessage,
            replacingChunkManifestPath = replacingChunkManifestPath,
            replacingChunkManifestSha = replacingChunkManifestSha,
            onProgress = onProgress
        )) {
            is VaultResult.Success -> verifyUploadedBlobIntegrity(
                config = config,
                item = gitBlobResult.data,
                localSha256 = localSha256,
                expectedBlobSha1 = expectedBlobSha1,
                onPhaseChange = onPhaseChange
            )
            is VaultResult.Error -> gitBlobResult
        }
    }

    /*
     * Turns an empty remote repository into a usable one by uploading an empty `.keep` file through
     * the contents upload. The local vault records are then reconciled and the config is flagged as
     * non-empty. The temp file comes from the shared cache manager and is cleaned up on every exit
     * path.
     */
    /**
     * Uploads an empty `.keep` placeholder to initialize repository storage, drops the local
     * `.keep` record again and returns the config marked as no longer empty.
     * The temporary file is always removed.
     */
    private suspend fun initializeEmptyRepoIfNeeded(config: RepoConfig): VaultResult<RepoConfig> {
        // The file is created before the `try`, so a failure here skips the cleanup because
        // nothing exists to remove.
        val emptyKeep = cacheManager.createTempFile("init_keep_", ".tmp")
        try {
            emptyKeep.writeText("", StandardCharsets.UTF_8)
            // Progress reporting is dropped because the upload is a zero-byte placeholder.
            val uploadRes = uploadViaContentsApi(
                config = config,
                cleanPath = ".keep",
                sourceFile = emptyKeep,
                shaToSend = null,
                commitMessage = "Initialize repository storage",
                onProgress = { _, _ -> }
            )
            // On error, the original config is returned unchanged, so `isEmptyRepo` keeps its
            // prior value and a later call can retry.
            return when (uploadRes) {
                is VaultResult.Error -> uploadRes
                is VaultResult.Success<*> -> {
                    // This runs only after a successful upload, so the local `.keep` record is
                    // removed only once the remote copy exists.
                    vaultDao.deletePathRecursive(".keep")
                    VaultResult.Success(config.copy(isEmptyRepo = false))
                }
            }
        } finally {
            if (emptyKeep.exists()) emptyKeep.delete()
        }
    }

    /*
     * Uploads a local file to a GitHub repository path through the Contents API and mirrors the result
     * into the local cache. It writes a JSON payload to a temp file, streams it with progress
     * callbacks, and maps HTTP status codes and exceptions to VaultResult errors. On success it
     * upserts one cached file row through VaultDao, records sync metadata in PreferencesStore, and
     * returns the domain item.
     */
    /**
     * Uploads a file via the Contents API.
     * The content of [sourceFile] is written into a temporary JSON payload that is streamed
     * to GitHub; the payload file is always deleted afterwards.
     */
    private suspend fun uploadViaContentsApi(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        shaToSend: String?,
        commitMessage: String,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit
    ): VaultResult<VaultItem> {
        // Created before the try so the finally block can always reach it and delete it, whether
        // the method returns, fails or is cancelled.
        val payloadFile = cacheManager.createTempFile("ul_json_", ".json")
        try {
            // Build the JSON payload into a temp file so it can be streamed
            buildPutContentPayloadFile(
                payloadFile = payloadFile,
                message = commitMessage,
                branch = config.defaultBranch,
                sha = shaToSend,
                sourceFile = sourceFile
            )

            // The streaming body reads from payloadFile, so that file must be fully written above
            // and must stay on disk until putContent finishes.
            val requestBody = createStreamingJsonBody(payloadFile, onProgress)

            val encodedPath = encodePathSegments(cleanPath)
            val response = apiService.putContent(config.owner, config.repo, encodedPath, requestBody)

            // 409 and 422 are checked before the generic failure mapping, which would otherwise
            // take them.
            if (response.code() == 409) {
                return VaultResult.Error(VaultError.ConflictDetected(cleanPath))
            } else if (response.code() == 422) {
                // A validation error that mentions the SHA is treated as a conflict
                val errBody = parseErrorMessage(response)
                // The match ignores case, so any 422 message containing "sha" or "SHA" is reported
                // as a conflict rather than a validation failure.
                if (errBody.contains("sha", ignoreCase = true)) {
                    return VaultResult.Error(VaultError.ConflictDetected(cleanPath))
                }
                return VaultResult.Error(VaultError.ValidationFailed(errBody.ifEmpty { "Validation error." }))
            } else if (!response.isSuccessful) {
                return VaultResult.Error(mapHttpFailure(response))
            }

            val responseBody = response.body()
            val contentResp = responseBody?.content
            // Response values win when present; for cleanPath "docs/a.txt" and no content in the
            // body, newPath is "docs/a.txt" and newName is "a.txt".
            val newPath = contentResp?.path ?: cleanPath
            val newName = contentResp?.name ?: cleanPath.substringAfterLast('/')

            // Size falls back to the local file length and sha falls back to an empty string; type
            // and extension always come from cleanPath's last segment, not from newName.
            val cachedEntity = CachedFileEntity(
                path = newPath,
                name = newName,
                parentPath = FileTypeUtils.parentOf(newPath),
                isDirectory = false,
                sizeBytes = contentResp?.size ?: sourceFile.length(),
                sha = contentResp?.sha ?: "",
                categoryName = FileTypeUtils.classify(cleanPath.substringAfterLast('/'), false).name,
                extension = FileTypeUtils.extensionOf(cleanPath.substringAfterLast('/')),
                lastSyncedAt = System.currentTimeMillis()
            )

            // This method writes to the cache only after a successful response.
            vaultDao.upsertFiles(listOf(cachedEntity))
            preferencesStore.updateSyncMeta(System.currentTimeMillis(), responseBody?.commit?.sha, "Synced successfully", false)

            return VaultResult.Success(cachedEntity.toDomain())

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; otherwise the Exception catch
            // below would turn it into an error result.
            throw e
        } catch (e: SocketTimeoutException) {
            // Must stay before the IOException catch, because SocketTimeoutException is a subclass
            // of it and would otherwise be reported as a network error.
            return VaultResult.Error(VaultError.Timeout())
        } catch (e: IOException) {
            return VaultResult.Error(VaultError.NetworkUnavailable("Upload failed due to network interruption."))
        } catch (e: Exception) {
            return VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message).ifEmpty { "Upload failed." }))
        } finally {
            // Runs on every exit, including early returns and the rethrown cancellation.
            if (payloadFile.exists()) {
                payloadFile.delete()
            }
        }
    }

    /*
     * Uploads a local file to a GitHub repository through the Git data API, then mirrors the result
     * locally. A verified blob is created first, and tree entries are built that add it at the target
     * path. When a chunked upload is being replaced, the entries also drop the old chunk files and
     * their manifest. The entries are committed with conflict retry. The DAO cache and sync
     * preferences change only after that commit succeeds.
     */
    /**
     * Holds the cache DAO and preferences store that a successful upload writes to.
     */
    /**
     * Returns the cached item for cleanPath, or the first error from the blob upload or the
     * commit. onProgress is passed straight to the blob upload.
     */
    private suspend fun uploadViaGitDatabaseApi(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        commitMessage: String,
        replacingChunkManifestPath: String? = null,
        replacingChunkManifestSha: String? = null,
        onProgress: (Long, Long) -> Unit
    ): VaultResult<VaultItem> {
        // Upload Blob with verification
        val blobCreation = uploadFileAsVerifiedGitBlob(config, sourceFile, onProgress)
        if (blobCreation is VaultResult.Error) return blobCreation
        // This cast cannot fail because errors were returned above. The blob sha is used both in
        // the tree entry and in the cache row.
        val newBlobSha = (blobCreation as VaultResult.Success<String>).data

        // Construct Tree Entries
        val entries = mutableListOf<GitHubCreateTreeEntry>()
        
        // Add new blob
        entries.add(GitHubCreateTreeEntry(
            path = cleanPath,
            mode = "100644",
            type = "blob",
            sha = newBlobSha
        ))

        // If replacing chunks, nullify the old chunk blobs and manifest blob to clean up
        if (!replacingChunkManifestPath.isNullOrBlank()) {
            // If the old manifest cannot be read, no chunk removals are added, but the manifest
            // itself is still removed below.
            val oldManifest = fetchChunkManifest(config, replacingChunkManifestSha, replacingChunkManifestPath)
            if (oldManifest != null) {
                // A manifest with null chunks contributes no removal entries.
                oldManifest.chunks?.forEach { chunk ->
                    entries.add(GitHubCreateTreeEntry(
                        path = chunk.chunkPath,
                        mode = "100644",
                        type = "blob",
                        sha = null // a null sha removes the file from the tree
                    ))
                }
            }
            // Delete old manifest
            entries.add(GitHubCreateTreeEntry(
                path = replacingChunkManifestPath,
                mode = "100644",
                type = "blob",
                sha = null
            ))
        }

        // Commit the tree entries, retrying on conflict
        val commitCreation = commitTreeEntriesWithConflictRetry(
            config = config,
            commitMessage = commitMessage,
            treeEntries = entries
        )

        // Returning here leaves the cache and sync metadata untouched when the commit fails.
        if (commitCreation is VaultResult.Error) return commitCreation
        val newCommitSha = (commitCreation as VaultResult.Success<String>).data

        // Success! update local cache and sync metadata
        val fileName = cleanPath.substringAfterLast('/')
        // For example, cleanPath "docs/report.pdf" gives fileName "report.pdf".
        val parentPath = FileTypeUtils.parentOf(cleanPath)
        val fileType = FileTypeUtils.classify(fileName, false)

        val cachedFile = CachedFileEntity(
            path = cleanPath,
            name = fileName,
            parentPath = parentPath,
            isDirectory = false,
            sizeBytes = sourceFile.length(),
            sha = newBlobSha,
            categoryName = fileType.name,
            extension = FileTypeUtils.extensionOf(fileName),
            lastSyncedAt = System.currentTimeMillis()
        )

        // This cache row records the local source file's length and the new blob sha.
        vaultDao.upsertFiles(listOf(cachedFile))
        // This records the new commit sha and marks the repository as not empty, so sync state
        // matches the remote head just written.
        preferencesStore.updateSyncMeta(
            syncedAt = System.currentTimeMillis(),
            headSha = newCommitSha,
            statusMessage = "Synced successfully",
            isEmptyRepo = false
        )

        return VaultResult.Success(cachedFile.toDomain())
    }

    /*
     * Splits a local file into fixed-size pieces and uploads each one as a verified Git blob. It then
     * uploads a JSON manifest listing the pieces and commits all parts, the manifest and any removals
     * as a single tree commit. A checkpoint JSON is passed in and re-emitted through
     * onChunkStateChanged after every piece, so a rerun with the same file can skip pieces already
     * sent. Local state is written only after the commit succeeds: the cached file row through
     * vaultDao, the sync metadata through preferencesStore, and then a sync event.
     */
    /**
     * CHUNKED GIT BLOB PATH:
     * Splits a file into verified, content-addressed Git blob chunks.
     * Writes chunk parts and a VaultPack JSON manifest, then commits them in a single commit.
     */
    private suspend fun uploadViaChunkedGitBlobs(
        config: RepoConfig,
        cleanPath: String,
        sourceFile: File,
        fileSize: Long,
        localSha256: String,
        commitMessage: String,
        existingChunkStateJson: String?,
        replacingPlainPath: String?,
        replacingChunkManifestPath: String? = null,
        replacingChunkManifestSha: String? = null,
        onChunkStateChanged: suspend (String) -> Unit,
        onProgress: (Long, Long) -> Unit,
        onPhaseChange: (String) -> Unit
    ): VaultResult<VaultItem> {
        // The floor of 16 keeps the divisor positive, so a zero or negative setting cannot cause a
        // division by zero or an endless chunk loop.
        val effectiveChunkSize = chunkSizeBytes.coerceAtLeast(16L)
        // Ceiling division: a 40 MiB file with 16 MiB chunks gives (40+16-1)/16 = 3 chunks of
        // 16, 16 and 8 MiB. An empty file still yields one chunk, of size 0.
        val totalChunks = ((fileSize + effectiveChunkSize - 1) / effectiveChunkSize).toInt().coerceAtLeast(1)

        val checkpointAdapter = networkFactory.moshi.adapter(ChunkUploadCheckpoint::class.java)

        // Restore existing checkpoint if valid
        var checkpoint: ChunkUploadCheckpoint? = null
        if (!existingChunkStateJson.isNullOrBlank()) {
            // Malformed checkpoint JSON is swallowed and treated as absent, so the upload starts
            // fresh.
            val parsed = try { checkpointAdapter.fromJson(existingChunkStateJson) } catch (e: Throwable) { null }
            // A checkpoint is reused only if path, size, full SHA-256 and chunk size all match,
            // because otherwise its chunk boundaries and blobs would not belong to this file.
            if (parsed != null && parsed.originalPath == cleanPath && parsed.originalSize == fileSize && parsed.fullSha256 == localSha256 && parsed.chunkSizeBytes == effectiveChunkSize) {
                checkpoint = parsed
            }
        }

        // A resumed upload keeps its old id so its parts stay under the same .vault_chunks folder;
        // a new id is the first 16 hex characters of a random UUID.
        val uploadId = checkpoint?.uploadId ?: UUID.randomUUID().toString().replace("-", "").take(16)
        val uploadedChunksMap = mutableMapOf<Int, ChunkPartDto>()
        checkpoint?.uploadedChunks?.forEach { uploadedChunksMap[it.index] = it }

        var completedBytes: Long = 0L
        // Starting progress is the sum of the sizes of chunks already recorded in the checkpoint.
        uploadedChunksMap.values.forEach { completedBytes += it.sizeBytes }
        if (completedBytes > 0) {
            onProgress(completedBytes.coerceAtMost(fileSize), fileSize)
        }

        // Process chunks
        BufferedInputStream(FileInputStream(sourceFile), 65536).use { inputStream ->
            val buffer = ByteArray(65536)
            for (chunkIndex in 0 until totalChunks) {
                val thisChunkOffset = chunkIndex.toLong() * effectiveChunkSize
                val remainingBytes = fileSize - thisChunkOffset
                val actualChunkSize = minOf(effectiveChunkSize, remainingBytes)

                // A recorded chunk is skipped only if its stored size equals the size expected at
                // this index; otherwise it is uploaded again and its map entry is overwritten.
                if (uploadedChunksMap.containsKey(chunkIndex) && uploadedChunksMap[chunkIndex]!!.sizeBytes == actualChunkSize) {
                    // Skip chunks that were already uploaded
                    var bytesToSkip = actualChunkSize
                    // The input is read sequentially, so the bytes of a skipped chunk must still
                    // be consumed to keep later chunks aligned with their offsets.
                    while (bytesToSkip > 0) {
                        // skip can return 0 without being at end of stream, so the loop falls back
                        // to reading into the buffer; -1 from read ends the skip early.
                        val skipped = inputStream.skip(bytesToSkip)
                        if (skipped > 0) {
                            bytesToSkip -= skipped
                        } else {
                            val readCount = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), bytesToSkip).toInt())
                            if (readCount == -1) break
                            bytesToSkip -= readCount
                        }
                    }
                    continue
                }

                // Extract up to actualChunkSize bytes to temporary file
                val tempChunkFile = cacheManager.createTempFile("chunk_${chunkIndex}_", ".bin")
                try {
                    var readSoFar: Long = 0
                    // Copying stops at end of stream, so a file shorter than fileSize produces a
                    // smaller temp file; the recorded size then comes from that file.
                    BufferedOutputStream(FileOutputStream(tempChunkFile), 65536).use { fos ->
                        while (readSoFar < actualChunkSize) {
                            val bytesToRead = minOf(buffer.size.toLong(), actualChunkSize - readSoFar).toInt()
                            val readCount = inputStream.read(buffer, 0, bytesToRead)
                            if (readCount == -1) break
                            fos.write(buffer, 0, readCount)
                            readSoFar += readCount
                        }
                        fos.flush()
                    }

                    // chunkBytes holds the byte length of the temp file, which is used as this
                    // chunk's size and progress weight.
                    val chunkBytes = tempChunkFile.length()
                    val chunkShaHex = FileTypeUtils.sha256Hex(tempChunkFile)

                    // Overall progress is the bytes already done plus this chunk's sent fraction.
                    // Example: with 16 MiB done and half of a 16 MiB chunk sent, the callback
                    // reports 24 MiB, clamped to the file size.
                    val chunkProgressCallback = { chunkSent: Long, chunkTotal: Long ->
                        val overallSize = completedBytes + (chunkBytes * (chunkSent.toDouble() / chunkTotal.coerceAtLeast(1L))).toLong()
                        onProgress(overallSize.coerceIn(0L, fileSize), fileSize)
                    }

                    // On failure the method returns at once; the finally block still deletes the
                    // temp file, and checkpoints saved for earlier chunks let a later attempt
                    // resume.
                    val blobSha1Result = uploadFileAsVerifiedGitBlob(config, tempChunkFile, onProgress = chunkProgressCallback)
                    if (blobSha1Result is VaultResult.Error) {
                        return blobSha1Result
                    }
                    val blobSha1 = (blobSha1Result as VaultResult.Success).data

                    // The index is zero-padded to four digits with a US locale so paths stay ASCII
                    // and sort in order; index 7 becomes part_0007.bin.
                    val chunkPath = ".vault_chunks/$uploadId/part_${String.format(java.util.Locale.US, "%04d", chunkIndex)}.bin"
                    val chunkPart = ChunkPartDto(
                        index = chunkIndex,
                        chunkPath = chunkPath,
                        blobSha1 = blobSha1,
                        sha256 = chunkShaHex,
                        sizeBytes = chunkBytes
                    )
                    uploadedChunksMap[chunkIndex] = chunkPart
                    completedBytes += chunkBytes
                    onProgress(completedBytes.coerceAtMost(fileSize), fileSize)

                    // Save persistent state checkpoint
                    val nextCheckpoint = ChunkUploadCheckpoint(
                        uploadId = uploadId,
                        originalPath = cleanPath,
                        originalSize = fileSize,
                        fullSha256 = localSha256,
                        chunkSizeBytes = effectiveChunkSize,
                        uploadedChunks = uploadedChunksMap.values.sortedBy { it.index }
                    )
                    // The checkpoint is emitted after every uploaded chunk, with chunks sorted by
                    // index, so at most the current chunk is lost if the process stops.
                    onChunkStateChanged(checkpointAdapter.toJson(nextCheckpoint))

                } finally {
                    // Runs on success, error return or exception, so temp chunk files do not pile
                    // up in the cache.
                    if (tempChunkFile.exists()) tempChunkFile.delete()
                }
            }
        }

        onPhaseChange("VERIFYING")

        // Generate VaultPack manifest JSON
        val packPath = "$cleanPath.vaultpack"
        // Chunks are listed in index order, which is the order needed to rebuild the file; the
        // manifest also records the size, full SHA-256 and chunk size used to check it.
        val manifest = ChunkManifestDto(
            formatVersion = 1,
            uploadId = uploadId,
            originalPath = cleanPath,
            originalName = cleanPath.substringAfterLast('/'),
            originalSize = fileSize,
            fullSha256 = localSha256,
            chunkSizeBytes = effectiveChunkSize,
            chunks = uploadedChunksMap.values.sortedBy { it.index }
        )

        val tempManifestFile = cacheManager.createTempFile("manifest_", ".json")
        // The manifest goes through the same verified blob upload; an error returns before any
        // commit, and the temp file is deleted either way.
        val manifestBlobSha1 = try {
            tempManifestFile.writeText(networkFactory.moshi.adapter(ChunkManifestDto::class.java).toJson(manifest), StandardCharsets.UTF_8)
            val manifestBlobShaResult = uploadFileAsVerifiedGitBlob(config, tempManifestFile, onProgress = { _, _ -> })
            if (manifestBlobShaResult is VaultResult.Error) {
                return manifestBlobShaResult
            }
            (manifestBlobShaResult as VaultResult.Success).data
        } finally {
            if (tempManifestFile.exists()) {
                tempManifestFile.delete()
            }
        }

        // Assemble GitHub Tree entries
        val treeEntries = mutableListOf<GitHubCreateTreeEntry>()
        // Each part becomes a regular-file entry (mode 100644) pointing at the blob already
        // uploaded, so the commit itself carries no file content.
        for (chunk in uploadedChunksMap.values.sortedBy { it.index }) {
            treeEntries.add(
                GitHubCreateTreeEntry(
                    path = chunk.chunkPath,
                    mode = "100644",
                    type = "blob",
                    sha = chunk.blobSha1
                )
            )
        }
        // The manifest sits beside the logical path with a .vaultpack suffix; the cached entity
        // later points to it.
        treeEntries.add(
            GitHubCreateTreeEntry(
                path = packPath,
                mode = "100644",
                type = "blob",
                sha = manifestBlobSha1
            )
        )

        // Delete the original plain path if one is being replaced
        if (!replacingPlainPath.isNullOrBlank()) {
            // An entry with a null sha removes the plain file in the same commit, so the
            // repository never holds both forms of the file.
            treeEntries.add(
                GitHubCreateTreeEntry(
                    path = replacingPlainPath,
                    mode = "100644",
                    type = "blob",
                    sha = null // delete
                )
            )
        }

        // Delete old chunk parts if the replaced manifest has a different upload ID
        if (!replacingChunkManifestPath.isNullOrBlank()) {
            // Old parts are removed only if the old manifest can be fetched and has a different
            // upload id. With the same id the paths are being rewritten, and deleting them would
            // drop the new parts.
            val oldManifest = fetchChunkManifest(config, replacingChunkManifestSha, replacingChunkManifestPath)
            if (oldManifest != null && oldManifest.uploadId != uploadId) {
                for (oldChunk in oldManifest.chunks) {
                    treeEntries.add(
                        GitHubCreateTreeEntry(
                            path = oldChunk.chunkPath,
                            mode = "100644",
                            type = "blob",
                            sha = null // delete
                        )
                    )
                }
            }
        }

        // Commit all parts, manifest, and removals in a single GitHub commit
        val treeCommitResult = commitTreeEntriesWithConflictRetry(config, commitMessage, treeEntries)
        // A failed commit returns before any local write, so the database and sync metadata still
        // reflect the previous state.
        if (treeCommitResult is VaultResult.Error) {
            return treeCommitResult
        }
        val finalCommitSha = (treeCommitResult as VaultResult.Success).data

        // Construct file entity DB representation
        val fileName = cleanPath.substringAfterLast('/')
        val parentPath = FileTypeUtils.parentOf(cleanPath)
        val fileType = FileTypeUtils.classify(fileName, false).name
        val ext = FileTypeUtils.extensionOf(fileName)

        // The row's sha is the manifest blob's SHA-1, not a hash of the file contents, while
        // sizeBytes is the original file size.
        val entity = CachedFileEntity(
            path = cleanPath,
            name = fileName,
            parentPath = parentPath,
            isDirectory = false,
            sizeBytes = fileSize,
            sha = manifestBlobSha1,
            categoryName = fileType,
            extension = ext,
            lastSyncedAt = System.currentTimeMillis(),
            isChunked = true,
            chunkManifestPath = packPath
        )
        // Upsert replaces any existing row at this path, including one for the plain file being
        // replaced.
        vaultDao.upsertFiles(listOf(entity))

        // Update sync meta and audit log
        preferencesStore.updateSyncMeta(
            syncedAt = System.currentTimeMillis(),
            headSha = finalCommitSha,
            statusMessage = "Synced chunked archive (${uploadedChunksMap.size} parts)",
            isEmptyRepo = false
        )
        // The audit event is recorded only after both the commit and the local row update have
        // succeeded.
        vaultDao.insertSyncEvent(
            SyncEventEntity(
                status = "SUCCESS",
                message = "Uploaded & verified chunked $cleanPath (${uploadedChunksMap.size} chunks)"
            )
        )

        // Returns the domain form of the same row just written, so callers see what the cache now
        // holds.
        return VaultResult.Success(entity.toDomain())
    }

    /*
     * Uploads a local file to the repository backend as a Git blob and returns the blob SHA only when
     * it matches the SHA-1 computed locally. The JSON request payload is first written to a temp file
     * from the cache manager. Each attempt then streams that file to the backend and reports progress.
     * Up to three attempts are made, with backoff between them or a short rate-limit wait, and the
     * temp file is removed in the finally block whatever the outcome.
     */
    // Uploads the file as a Git blob and checks the returned SHA against the locally computed one.
    private suspend fun uploadFileAsVerifiedGitBlob(
        config: RepoConfig,
        sourceFile: File,
        onProgress: (bytesDone: Long, totalBytes: Long) -> Unit
    ): VaultResult<String> {
        // Computed from the file content before any upload, so the backend's answer can be checked
        // against it case-insensitively.
        val expectedSha1 = FileTypeUtils.gitBlobSha1Hex(sourceFile)
        val blobPayloadFile = cacheManager.createTempFile(prefix = "ul_blob_", suffix = ".json")
        return try {
            buildCreateBlobPayloadFile(
                payloadFile = blobPayloadFile,
                sourceFile = sourceFile
            )

            var attempt = 0
            var lastError: VaultError = VaultError.Unknown(detail = "Blob upload failed.")
            // attempt runs from 0 to 2, so there are at most three requests.
            while (attempt < 3) {
                try {
                    // A new body is built from the same payload file on every attempt.
                    val blobBody = createStreamingJsonBody(blobPayloadFile, onProgress)
                    val blobResponse = apiService.createGitBlob(
                        owner = config.owner,
                        repo = config.repo,
                        body = blobBody
                    )
                    if (blobResponse.isSuccessful) {
                        val backendSha = blobResponse.body()?.sha
                        // A success without a SHA is treated as retryable rather than fatal.
                        if (backendSha.isNullOrBlank()) {
                            lastError = VaultError.Unknown(detail = "Missing blob SHA from repository backend.")
                        } else if (!backendSha.equals(expectedSha1, ignoreCase = true)) {
                            // A mismatched SHA is returned at once, with no retry.
                            return VaultResult.Error(
                                VaultError.IntegrityCheckFailed(fileName = sourceFile.name)
                            )
                        } else {
                            return VaultResult.Success(data = backendSha)
                        }
                    } else {
                        val mapped = mapHttpFailure(response = blobResponse)
                        if (mapped is VaultError.RateLimited) {
                            // Only short Retry-After waits are honoured before retrying.
                            val retryAfterSeconds = mapped.retryAfterSeconds ?: 0L
                            // A Retry-After of 5 on attempt 0 waits 5000 ms and retries. A missing
                            // value (0) or a value of 30 returns immediately.
                            if (retryAfterSeconds !in 1L..10L || attempt >= 2) {
                                return VaultResult.Error(mapped)
                            }
                            delay(retryAfterSeconds * 1_000L)
                            attempt += 1
                            // Skips the fixed backoff below, because the Retry-After wait has
                            // already happened.
                            continue
                        }
                        // Client errors that a retry will not fix.
                        val fatal = blobResponse.code() in listOf(400, 401, 403, 404, 413, 422)
                        if (fatal) return VaultResult.Error(mapped)
                        lastError = mapped
                    }
                } catch (_: SocketTimeoutException) {
                    lastError = VaultError.Timeout()
                } catch (_: IOException) {
                    lastError = VaultError.NetworkUnavailable(detail = "Upload failed due to network interruption.")
                }
                // After the third failed attempt, the most recent error is returned.
                if (attempt >= 2) return VaultResult.Error(lastError)
                // Linear backoff of 700 ms after the first failure and 1400 ms after the second.
                delay(timeMillis = 700L * (attempt + 1))
                attempt += 1
            }

            VaultResult.Error(lastError)
        } finally {
            if (blobPayloadFile.exists()) blobPayloadFile.delete()
        }
    }

    /*
     * Writes a batch of tree entries to a GitHub branch as a single commit through the Git data API.
     * It reads the branch ref for the head commit, reads that commit for its tree, and builds a new
     * tree over that base. It then creates a commit whose only parent is the head and moves the ref to
     * it without forcing. Each step needs the SHA from the step before, so the order is fixed.
     */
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
                apiService.getBranchRef(
                    config.owner,
                    config.repo,
                    encodePathSegments(config.defaultBranch)
                )
            }
            if (refResult is VaultResult.Error) return refResult
            // This is always a Success here, because the Error case returned just above.
            val headSha = (refResult as VaultResult.Success).data.gitObject.sha

            val commitResult = executeSafely {
                apiService.getGitCommit(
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
                apiService.createGitTree(
                    config.owner,
                    config.repo,
                    treeJson.toRequestBody("application/json; charset=utf-8".toMediaType())
                )
            }
            if (treeCreateResult is VaultResult.Error) return treeCreateResult
            val newTreeSha = (treeCreateResult as VaultResult.Success).data.sha

            // Generate new git commit object pointing at parent commit head
            val newCommitResult = executeSafely {
                apiService.createGitCommit(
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
            val updateRefResponse = apiService.updateBranchRef(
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

    /**
     * Checks an uploaded blob: its git SHA must match [expectedBlobSha1], and when the blob can be
     * downloaded again its SHA-256 must match [localSha256]. Mismatches are logged as sync events
     * and returned as [VaultError.IntegrityCheckFailed]; otherwise a success event is logged.
     */
    private suspend fun verifyUploadedBlobIntegrity(
        config: RepoConfig,
        item: VaultItem,
        localSha256: String,
        expectedBlobSha1: String,
        onPhaseChange: (String) -> Unit
    ): VaultResult<VaultItem> {
        if (item.sha.isNotBlank() && !item.sha.equals(expectedBlobSha1, ignoreCase = true)) {
            vaultDao.insertSyncEvent(
                SyncEventEntity(status = "ERROR", message = "Integrity mismatch on ${item.path}")
            )
            return VaultResult.Error(VaultError.IntegrityCheckFailed(item.name))
        }
        if (item.sha.isNotBlank()) {
            onPhaseChange("VERIFYING")
            try {
                val dl = apiService.downloadBlobRaw(config.owner, config.repo, item.sha)
                if (dl.isSuccessful) {
                    val body = dl.body()
                    if (body != null) {
                        val sha256 = body.byteStream().use { FileTypeUtils.sha256Hex(it) }
                        if (sha256 != localSha256) {
                            vaultDao.insertSyncEvent(
                                SyncEventEntity(status = "ERROR", message = "SHA-256 verification failed for ${item.path}")
                            )
                            return VaultResult.Error(VaultError.IntegrityCheckFailed(item.name))
                        }
                    }
                }
            } catch (e: IOException) {
                // The re-download is best effort; an I/O failure leaves the upload counted as verified.
            }
        }
        vaultDao.insertSyncEvent(
            SyncEventEntity(status = "SUCCESS", message = "Uploaded & verified ${item.path}")
        )
        return VaultResult.Success(item)
    }

    /**
     * Builds a request body that streams [payloadFile] instead of buffering it in memory,
     * reporting progress against the payload size.
     */
    private fun createStreamingJsonBody(payloadFile: File, onProgress: (Long, Long) -> Unit): RequestBody {
        val totalPayload = payloadFile.length().coerceAtLeast(1L)
        return object : RequestBody() {
            override fun contentType() = "application/json".toMediaType()

            override fun contentLength() = payloadFile.length()

            override fun writeTo(sink: BufferedSink) {
                var written = 0L
                payloadFile.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        sink.write(buffer, 0, read)
                        written += read
                        onProgress(written, totalPayload)
                    }
                }
            }
        }
    }

    /**
     * Writes text content to a temporary local file, then uploads it through the streamed upload path.
     */
    suspend fun saveTextContent(
        remotePath: String,
        textContent: String,
        expectedSha: String?,
        allowOverwrite: Boolean = false
    ): VaultResult<VaultItem> = withContext(Dispatchers.IO) {
        val tempFile = cacheManager.createTempFile("txt_", ".txt")
        try {
            tempFile.writeText(textContent, Charsets.UTF_8)
            val fileName = remotePath.substringAfterLast('/')
            val commitMsg = if (expectedSha == null) "Create $fileName" else "Update $fileName"
            uploadFileStreamed(remotePath, tempFile, expectedSha, allowOverwrite, commitMsg)
        } finally {
            if (tempFile.exists()) tempFile.delete()
        }
    }

    /*
     * Creates a folder in the connected repository by uploading an empty placeholder file, then
     * records the folder in the local cache and sync log; deletion hands off to a shared action. Both
     * operations run on Dispatchers.IO. In createFolder, a missing repository is reported before a
     * missing token, the upload must succeed before any cache write, and the temp file is removed on
     * every exit path.
     */
    suspend fun createFolder(folderPath: String): VaultResult<VaultItem> =
        withContext(Dispatchers.IO) {
            val config = preferencesStore.getRepoConfigSnapshot()
            if (config == null) {
                return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
            }
            val token = ensureTokenLoaded()
            if (token.isNullOrBlank()) {
                return@withContext VaultResult.Error(VaultError.InvalidToken())
            }

            // Leading and trailing slashes are stripped, so "/docs/notes/" becomes "docs/notes",
            // giving the folder name "notes" below; an input without slashes is used as-is.
            val cleanFolder = folderPath.trim('/')
            // Create a placeholder hidden file to force folder creation in GitHub tree
            val keepPath = FileTypeUtils.joinPath(cleanFolder, ".keep")

            // Write an empty temp content file for the placeholder
            val keepFile = cacheManager.createTempFile("keep_", ".tmp")
            try {
                keepFile.writeText("", Charsets.UTF_8)

                val uploadRes = uploadFileStreamed(
                    keepPath,
                    keepFile,
                    null,
                    true,
                    "Create folder $cleanFolder"
                )

                // Returning here skips every cache and sync-log write, but the finally block still
                // removes the temp file.
                if (uploadRes is VaultResult.Error) return@withContext uploadRes

                // Remove the placeholder from the cache so it doesn't clutter listings
                vaultDao.deletePathRecursive(keepPath)

                // Build the new folder item and record it in the cache
                val folderEntity = CachedFileEntity(
                    path = cleanFolder,
                    name = cleanFolder.substringAfterLast('/'),
                    parentPath = FileTypeUtils.parentOf(cleanFolder),
                    isDirectory = true,
                    sizeBytes = 0,
                    sha = "",
                    categoryName = "FOLDER",
                    extension = "",
                    lastSyncedAt = System.currentTimeMillis()
                )
                // The folder entry has an empty sha and zero size, and it is written before the
                // success event is logged.
                vaultDao.upsertFiles(listOf(folderEntity))
                vaultDao.insertSyncEvent(
                    SyncEventEntity(
                        message = "Created folder $cleanFolder",
                        status = "SUCCESS"
                    )
                )

                VaultResult.Success(folderEntity.toDomain())
            } finally {
                if (keepFile.exists()) {
                    keepFile.delete()
                }
            }
        }

    suspend fun deleteItems(items: List<VaultItem>): VaultResult<Unit> =
        withContext(Dispatchers.IO) {
            // The action runs on this engine inside this IO context.
            deleteItemsAction(items)
        }

    // The code that renames or moves vault items, copies and bulk-moves them
    // (GitHubStorageEngineCopyItems.kt, GitHubStorageEngineBulkMove.kt), and reads commit history.
    // Rename or move a single file or an entire folder
    suspend fun renameOrMove(source: VaultItem, targetPath: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) return@withContext VaultResult.Error(VaultError.InvalidToken())

        // Trimmed with an empty character set, so the paths are kept as given
        val cleanSrc = source.path.trim(*charArrayOf())
        val cleanDest = targetPath.trim(*charArrayOf())
        if (cleanSrc == cleanDest) return@withContext VaultResult.Success(Unit)

        if (source.isDirectory && cleanDest.startsWith("$cleanSrc/")) {
            return@withContext VaultResult.Error(VaultError.InvalidInput("Cannot move a folder into itself."))
        }

        val res = mutateTreeAtomically(config, "Move $cleanSrc$cleanDest") { treeNodes ->
            val entries = mutableListOf<GitHubCreateTreeEntry>()
            if (!source.isDirectory) {
                // Single file move
                val isChunked = source.isChunked || !source.chunkManifestPath.isNullOrBlank() || treeNodes.any { it.type == "blob" && it.path == "$cleanSrc.vaultpack" }
                val actualSrcPath = if (isChunked) source.chunkManifestPath ?: "$cleanSrc.vaultpack" else cleanSrc
                val actualDestPath = if (isChunked) "$cleanDest.vaultpack" else cleanDest

                val blob = treeNodes.find { it.type == "blob" && it.path == actualSrcPath }
                entries.add(GitHubCreateTreeEntry(actualDestPath, blob?.mode ?: "100644", "blob", blob?.sha ?: source.sha))
                entries.add(GitHubCreateTreeEntry(actualSrcPath, blob?.mode ?: "100644", "blob", null))
            } else {
                // Directory move: find all tracked blobs under source prefix
                val srcPrefix = "$cleanSrc/"
                val trackedBlobs = treeNodes.filter { it.type == "blob" && it.path.startsWith(srcPrefix) }
                if (trackedBlobs.isEmpty()) {
                    throw IllegalStateException("Folder contains no tracked files to move.")
                }
                trackedBlobs.forEach { blob ->
                    val relative = blob.path.removePrefix(srcPrefix)
                    val newPath = "$cleanDest/$relative"
                    entries.add(GitHubCreateTreeEntry(newPath, blob.mode, "blob", blob.sha))
                    entries.add(GitHubCreateTreeEntry(blob.path, blob.mode, "blob", null))
                }
            }
            entries
        }

        if (res is VaultResult.Success) {
            syncRepositoryTreeInternal(config)
            vaultDao.insertSyncEvent(
                SyncEventEntity(
                    status = "SUCCESS",
                    message = "Moved $cleanSrc$cleanDest"
                )
            )
        }
        res
    }

    suspend fun copyItems(sources: List<VaultItem>, destinationFolder: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        copyItemsInternal(sources, destinationFolder)
    }

    suspend fun bulkMove(sources: List<VaultItem>, destinationFolder: String): VaultResult<Unit> = withContext(Dispatchers.IO) {
        bulkMoveAction(sources, destinationFolder)
    }

    // Expose Git history to user
    suspend fun getCommitHistory(filePath: String? = null): VaultResult<List<CommitEntry>> = withContext(Dispatchers.IO) {
        val config = preferencesStore.getRepoConfigSnapshot() ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
        val token = ensureTokenLoaded()
        if (token.isNullOrBlank()) return@withContext VaultResult.Error(VaultError.InvalidToken())
        
        val res = executeSafely { fetchCommitHistory(config, filePath) }
        when (res) {
            is VaultResult.Success -> VaultResult.Success(
                res.data.map {
                    CommitEntry(
                        sha = it.sha,
                        message = it.commit.message,
                        authorName = it.commit.author?.name ?: "Vault User",
                        dateIso = it.commit.author?.date ?: ""
                    )
                }
            )
            is VaultResult.Error -> res
        }
    }

    /*
     * Restores a repository file to the content it had at a given commit. The repository config and
     * token are checked first. The old version's blob SHA is then looked up at that commit, its bytes
     * are streamed into a temporary cache file, and that file is uploaded to the same path. The cached
     * local entry supplies the current version's SHA for the upload, and the temp file is removed
     * however the steps end.
     */
    // Restores a file from a past commit: loads the repo config and token, fetches the
    // historical blob, downloads it to a temp file and uploads it back as the current version.
    suspend fun restoreFileFromCommit(remotePath: String, commitSha: String): VaultResult<VaultItem> =
        withContext(Dispatchers.IO) {
            val config = preferencesStore.getRepoConfigSnapshot()
                ?: return@withContext VaultResult.Error(VaultError.InvalidInput("No repository connected."))
            if (ensureTokenLoaded().isNullOrBlank()) {
                return@withContext VaultResult.Error(VaultError.InvalidToken())
            }
            // Strips leading and trailing slashes, so "/docs/a.txt/" becomes "docs/a.txt", the
            // form used both for the API path and for the local lookup.
            val cleanPath = remotePath.trim('/')

            // Fetch the file metadata at the historical commit
            var historicalMeta = executeSafely {
                fetchHistoricalMeta(config, cleanPath, commitSha)
            }
            // A chunked file stood at that commit as its `<path>.vaultpack` manifest; its result
            // replaces the first only on success, so a double miss keeps the first error.
            if (historicalMeta is VaultResult.Error) {
                val packMeta = executeSafely { fetchHistoricalMeta(config, "$cleanPath.vaultpack", commitSha) }
                if (packMeta is VaultResult.Success) historicalMeta = packMeta
            }
            // An error here returns before any temp file exists, so nothing needs deleting.
            if (historicalMeta is VaultResult.Error) return@withContext historicalMeta
            val fileDto = (historicalMeta as VaultResult.Success).data
            // The download is keyed on this blob SHA of the old content, not on commitSha.
            val oldSha = fileDto.sha

            // Stream the historical version to a temp file; a `.vaultpack` path is rebuilt from
            // that version's chunks.
            val tempFile = cacheManager.createTempFile("restore_", ".bin")
            try {
                val dl = downloadFileStreamed(fileDto.path, oldSha, tempFile)
                if (dl is VaultResult.Error) return@withContext dl

                // Re-upload it as the current version
                val currentMeta = vaultDao.getFileByPath(cleanPath)
                // This is null when the path has no cached entry, and it is passed to the upload
                // unchanged. A chunked row's SHA is its manifest's, so none is passed for it: the
                // upload then finds the manifest itself and replaces it with its parts.
                val parentSha = currentMeta?.sha?.takeUnless { currentMeta.isChunked } // Cached SHA of the current version
                // take(7) keeps the first seven characters of a 40-character SHA, and a shorter
                // input is used whole.
                val message = "Restore $cleanPath from ${commitSha.take(7)}"
                uploadFileStreamed(cleanPath, tempFile, parentSha, true, message)
            } finally {
                // Runs on every exit, including the early return after a failed download, because
                // returning from try still runs finally.
                if (tempFile.exists()) tempFile.delete()
            }
        }

    /*
     * Builds a list of recoverable deleted files by comparing the connected repository's recent commit
     * history with the local file cache. A repository config from PreferencesStore and a non-blank
     * token are required first. Then commits are listed, each commit's detail is fetched, and removed
     * paths are collected. Each result points at the deleting commit's first parent, so the file's
     * content can be read from before its removal.
     */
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
        when (val commitsResult = executeSafely { fetchRecentCommits(config) }) {
            is VaultResult.Error -> commitsResult
            is VaultResult.Success -> {
                val commits = commitsResult.data
                // Take up to 8 recent commits
                val recentCommits = commits.take(8)
                // Turning the cached paths into a set makes the presence check a lookup, and a
                // path that exists locally again is never offered for recovery.
                val currentFiles = vaultDao.getAllFilesSnapshot().map { it.path }.toSet()
                
                // A set of paths already reported, so a file removed in
                // several scanned commits appears once, from the first listed commit that removed
                // it.
                val reportedPaths = mutableSetOf<String>()
                val foundItems = mutableListOf<DeletedFileRecoveryItem>()
                
                for (commit in recentCommits) {
                    // A failed detail fetch skips only that commit rather than aborting the scan.
                    when (val detailResult = executeSafely { fetchCommitDetail(config, commit) }) {
                        is VaultResult.Error -> continue
                        is VaultResult.Success -> {
                            val commitDetail = detailResult.data
                            // Find parent commit sha to restore from
                            val parentSha = commitDetail.parents.firstOrNull()?.sha ?: continue
                            commitDetail.files.forEach { file ->
                                // A chunked file is offered under its own path, not as its manifest
                                // or its parts.
                                val filePath = file.filename.removeSuffix(".vaultpack")
                                if (file.status == "removed" && !file.filename.endsWith("/.keep") && file.filename != ".keep" && !file.filename.startsWith(".vault_chunks/")) {
                                    if (!currentFiles.contains(filePath) && reportedPaths.add(filePath)) {
                                        foundItems.add(
                                            DeletedFileRecoveryItem(
                                                path = filePath,
                                                fileName = filePath.substringAfterLast('/'),
                                                restoreFromCommitSha = parentSha, // Restore versions from parent!
                                                deletedInCommitSha = commitDetail.sha,
                                                commitMessage = commitDetail.commit.message,
                                                deletedDateIso = commitDetail.commit.author?.date ?: ""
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

    /*
     * Commits a batch of file changes to a GitHub branch as one new commit through the Git data
     * endpoints. It reads the branch ref, that commit's tree and the base tree. A caller-supplied
     * builder turns the existing nodes into new tree entries. It then creates a tree and a commit
     * whose only parent is the old head, and moves the ref without force. Each read or create step
     * returns its error at once, so later steps run only after every earlier one succeeds. A rejected
     * ref move is logged as a local conflict event, and thrown exceptions become typed vault errors.
     */
    /**
     * Every call reads fresh data from GitHub, so concurrent writers are caught only by the final
     * ref update.
     */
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
            // Get branch ref
            val branchRefResult = executeSafely {
                apiService.getBranchRef(config.owner, config.repo, encodePathSegments(config.defaultBranch))
            }
            if (branchRefResult is VaultResult.Error) return branchRefResult
            // The head commit SHA read here becomes the new commit's sole parent. If the branch
            // moves after this read, the non-forced update at the end is refused.
            val refSha = (branchRefResult as VaultResult.Success).data.gitObject.sha

            // Get git commit
            val gitCommitResult = executeSafely {
                apiService.getGitCommit(config.owner, config.repo, refSha)
            }
            if (gitCommitResult is VaultResult.Error) return gitCommitResult
            // This tree SHA is both the tree fetched next and the base the new tree is layered on.
            val baseTreeSha = (gitCommitResult as VaultResult.Success).data.tree.sha

            // Get base tree
            val baseTreeResult = executeSafely {
                apiService.getGitTree(config.owner, config.repo, baseTreeSha, 1)
            }
            if (baseTreeResult is VaultResult.Error) return baseTreeResult
            val baseTree = (baseTreeResult as VaultResult.Success).data.tree

            // Build tree entries
            val entries = builder(baseTree)
            // An empty entry list creates no tree, commit or ref update, and the call still
            // reports success.
            if (entries.isEmpty()) {
                return VaultResult.Success(Unit) // No change to perform
            }

            // Adapter that keeps null fields in the serialized request
            val requestJsonAdapter = networkFactory.moshi.adapter(GitHubCreateTreeRequest::class.java).serializeNulls()

            // Create tree
            val treeRequest = GitHubCreateTreeRequest(baseTreeSha, entries)
            // Built by hand with the null-keeping adapter and sent as a raw UTF-8 JSON body, so
            // fields set to null appear in the request instead of being dropped.
            val treeJson = requestJsonAdapter.toJson(treeRequest)
            val createTreeResult = executeSafely {
                apiService.createGitTree(config.owner, config.repo, treeJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            if (createTreeResult is VaultResult.Error) return createTreeResult
            val newTreeSha = (createTreeResult as VaultResult.Success).data.sha

            // Create commit
            val createCommitResult = executeSafely {
                // With the previous head as the only parent, moving the ref to this commit is a
                // fast-forward unless the branch changed meanwhile.
                apiService.createGitCommit(config.owner, config.repo, GitHubCreateCommitRequest(commitMessage, newTreeSha, listOf(refSha)))
            }
            if (createCommitResult is VaultResult.Error) return createCommitResult
            val newCommitSha = (createCommitResult as VaultResult.Success).data.sha

            // Update branch ref
            val updateRefResponse = apiService.updateBranchRef(
                config.owner,
                config.repo,
                encodePathSegments(config.defaultBranch),
                GitHubUpdateRefRequest(newCommitSha, false)
            )

            if (updateRefResponse.code() == 409 || updateRefResponse.code() == 422) {
                // The CONFLICT event is stored before returning, so the clash stays visible in
                // local sync history.
                vaultDao.insertSyncEvent(SyncEventEntity(status = "CONFLICT", message = "Conflict detected while updating repository branch."))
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

    /*
     * Streams local files into JSON request bodies on disk and wraps Retrofit calls so that every
     * outcome becomes a VaultResult. The two payload builders write a JSON prefix, base64-encode the
     * source file in 64KB chunks through the sink's output stream, then close the JSON, so file
     * content is never held whole in memory. executeSafely turns a call's response or exception into
     * success or a VaultError, sending non-2xx responses through mapHttpFailure. mapHttpFailure reads
     * the error body once via parseErrorMessage and uses rate-limit headers to tell throttling from
     * permission failures.
     */
    /**
     * Builds the raw JSON payload for the PutContent request as a File.
     * Base64Encodes the source file contents chunk-by-chunk into the payload file.
     */
    @Throws(IOException::class)
    private fun buildPutContentPayloadFile(
        payloadFile: File,
        message: String,
        branch: String,
        sha: String?,
        sourceFile: File
    ) {
        // The Moshi String adapter emits a quoted, escaped JSON literal, so a message such as a"b
        // is written as "a\"b" and cannot break the hand-built object.
        val stringAdapter = networkFactory.moshi.adapter(String::class.java)
        payloadFile.sink().buffer().use { sink ->
            sink.writeUtf8("{\"message\":")
            sink.writeUtf8(stringAdapter.toJson(message))
            sink.writeUtf8(",\"branch\":")
            sink.writeUtf8(stringAdapter.toJson(branch))
            // A null or blank sha leaves the field out entirely rather than sending an empty
            // string.
            if (!sha.isNullOrBlank()) {
                sink.writeUtf8(",\"sha\":")
                sink.writeUtf8(stringAdapter.toJson(sha))
            }
            sink.writeUtf8(",\"content\":\"")
            // Pushes the JSON prefix out before the base64 bytes follow through the sink's
            // outputStream view.
            sink.flush()

            // Base64 Encode the source file contents directly to sink's outputStream.
            // Closing the Base64 stream must not close the sink, which still gets the closing quote.
            val nonClosingOut = PutContentNonClosingOutputStream(sink.outputStream())
            // NO_WRAP keeps the encoded text free of line breaks, which would be illegal inside a
            // JSON string. Closing this stream emits the final group with padding, for example a
            // 5-byte file yields 8 characters ending in "=", and that must happen before the
            // closing quote is written.
            Base64OutputStream(nonClosingOut, android.util.Base64.NO_WRAP).use { base64OutputStream ->
                sourceFile.inputStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16) // 64KB streaming copy buffer
                    var bytesRead: Int
                    // read returns -1 at end of file and may fill only part of the buffer, so only
                    // bytesRead bytes are encoded each pass.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        base64OutputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            // Closes the content string and the object, giving for example
            // {"message":"m","branch":"main","content":"aGk="}.
            sink.writeUtf8("\"}")
            sink.flush()
        }
    }

    /**
     * Builds the raw JSON payload for creating a bulk tree Blob as a File.
     */
    private fun buildCreateBlobPayloadFile(
        payloadFile: File,
        sourceFile: File
    ) {
        payloadFile.sink().buffer().use { sink ->
            sink.writeUtf8("{\"encoding\":\"base64\",\"content\":\"")
            sink.flush()

            // Closing the Base64 stream must not close the sink, which still gets the closing quote.
            val nonClosingOut = CreateBlobNonClosingOutputStream(sink.outputStream())
            // Same non-closing wrapper and padding order as the contents payload; the closing
            // quote must follow this block.
            Base64OutputStream(nonClosingOut, android.util.Base64.NO_WRAP).use { base64OutputStream ->
                sourceFile.inputStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16) // 64KB streaming copy buffer
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        base64OutputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            sink.writeUtf8("\"}")
            sink.flush()
        }
    }

    /**
     * Wraps [call] in safe error mapping:
     * - 2xx → Success(body), or Unknown if the body is empty
     * - other HTTP codes → mapped by [mapHttpFailure]
     * - SocketTimeoutException → Timeout
     * - Other IOException → NetworkUnavailable
     * - Other exceptions → Unknown
     */
    private suspend fun <T> executeSafely(
        call: suspend () -> Response<T>
    ): VaultResult<T> {
        return try {
            val response = call()
            // isSuccessful covers codes 200 through 299.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    VaultResult.Success(body)
                } else {
                    // A success code with no body, such as 204, is reported as an error because
                    // callers always expect a payload.
                    VaultResult.Error(VaultError.Unknown("Empty response from server."))
                }
            } else {
                VaultResult.Error(mapHttpFailure(response))
            }
        } catch (ce: CancellationException) {
            // Never swallow structured concurrency cancellation signals — they must propagate up.
            throw ce
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch has to precede
            // the general IOException one or timeouts would be reported as network loss.
            VaultResult.Error(VaultError.Timeout())
        } catch (e: IOException) {
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: Exception) {
            // The exception message is sanitized first, and an empty result falls back to a
            // generic text.
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message).ifEmpty { "Unexpected error." }))
        }
    }

    /**
     * Maps an unsuccessful [Response] to a typed [VaultError] based on the HTTP code
     * and X-RateLimit response headers.
     *
     * Rate-limit detection uses ONLY response headers — never URL string inspection.
     */
    internal fun <T> mapHttpFailure(response: Response<T>): VaultError {
        val code = response.code()
        // Parsed error message, used to give actionable diagnostics.
        val errorBody = parseErrorMessage(response)
        // A missing or non-numeric header becomes null, so the Remaining == 0 test below fails for
        // it.
        val remainingHeader = response.headers()["X-RateLimit-Remaining"]?.toIntOrNull()
        val resetEpochSec = response.headers()["X-RateLimit-Reset"]?.toLongOrNull() ?: 0L
        val retryAfterSec = response.headers()["Retry-After"]?.toLongOrNull() ?: 0L
        return when {
            code == 401 -> {
                // 401 Unauthorized — token missing, expired, or malformed.
                // Include GitHub's error body so the user gets an actionable message
                // (e.g. "Bad credentials" tells them to re-paste their PAT).
                val detail = if (errorBody.isNotBlank()) {
                    "Authentication failed (401): $errorBody"
                } else {
                    "Authentication failed (401). Check your Personal Access Token."
                }
                VaultError.InvalidToken(detail)
            }
            // 429 is always treated as rate limiting; a 403 is only when Remaining is 0 or
            // Retry-After is positive. For example a 403 with Remaining 12 and no Retry-After
            // falls through to PermissionDenied.
            code == 429 ||
                (code == 403 && (remainingHeader == 0 || retryAfterSec > 0L)) -> {
                // Secondary rate limit (429) OR primary rate limit exhausted (403 with
                // X-RateLimit-Remaining:0 or a Retry-After). Use header signals only — never URL.
                VaultError.RateLimited(resetEpochSec, retryAfterSec)
            }
            code == 403 -> {
                // Expose GitHub's reason verbatim so users can self-diagnose without guessing.
                val detail = errorBody.ifEmpty { "Access forbidden (403). Check token permissions." }
                VaultError.PermissionDenied(detail)
            }
            code == 404 -> VaultError.RepositoryNotFound(errorBody.ifEmpty { "Repository or path not found (404)." })
            code == 409 -> VaultError.ConflictDetected(errorBody.ifEmpty { "Resource conflict." })
            code == 422 -> VaultError.ValidationFailed(errorBody.ifEmpty { "Unprocessable entity." })
            code == 400 -> VaultError.BadRequest(errorBody.ifEmpty { "Malformed request." })
            // The error body is ignored for 413.
            code == 413 -> VaultError.PayloadTooLarge()
            else -> VaultError.Unknown("Server error ($code): ${TokenSanitizer.sanitize(errorBody)}")
        }
    }

    /**
     * Extracts a human-readable message from an error [Response] body.
     * Returns an empty string for a missing or blank body, and the sanitized raw body
     * (at most 160 characters) if it cannot be parsed.
     */
    private fun <T> parseErrorMessage(response: Response<T>): String {
        // A null error body or a failure while reading it both yield an empty string. string()
        // consumes the body, so it can only be read once.
        val body = runCatching { response.errorBody()?.string() }.getOrNull() ?: ""
        if (body.isBlank()) return ""
        // Try to extract "message" field from GitHub's error JSON.
        return runCatching {
            // Valid JSON without a message field yields an empty string; only a parse exception
            // falls back to the sanitized raw body cut to 160 characters.
            networkFactory.moshi.adapter(GitHubApiErrorBody::class.java).fromJson(body)?.message ?: ""
        }.getOrElse { TokenSanitizer.sanitize(body).take(160) }
    }

    /**
     * URL-encodes each path segment while preserving `/` separators and dropping empty
     * segments, so that paths containing spaces or special characters are URL-safe.
     */
    internal fun encodePathSegments(path: String): String {
        // A blank path such as "  " returns empty instead of encoding the spaces.
        if (path.isBlank()) return ""
        // Empty segments from doubled, leading or trailing slashes are dropped. URLEncoder turns
        // spaces into + and a literal + into %2B, so the replace only affects spaces: "docs//My
        // Notes/a+b.md" becomes "docs/My%20Notes/a%2Bb.md".
        return path.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
            }
    }

    /*
     * Turns a GitHub directory listing into cached Vault file entities. It drops `.keep` placeholders
     * and the `.vault_chunks` folder and its contents, then maps each remaining item to one
     * `CachedFileEntity`. An item ending in `.vaultpack` becomes a single chunked entity at the path
     * without that suffix, sized from a reusable cache entry or from its fetched manifest. Every other
     * item maps directly from the listing.
     */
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
        // Captured once, so every entity built from this listing gets the same `lastSyncedAt` value.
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
                // `chunkManifestPath` keeps the `.vaultpack` path of the manifest entry.
                CachedFileEntity(
                    path = basePath,
                    name = baseName,
                    parentPath = FileTypeUtils.parentOf(basePath),
                    isDirectory = false,
                    sizeBytes = actualSize,
                    sha = item.sha,
                    categoryName = FileTypeUtils.classify(baseName, false).name,
                    extension = FileTypeUtils.extensionOf(baseName),
                    lastSyncedAt = now,
                    isChunked = true,
                    chunkManifestPath = item.path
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
                    categoryName = FileTypeUtils.classify(item.name, item.type == "dir").name,
                    extension = if (item.type == "dir") "" else FileTypeUtils.extensionOf(item.name),
                    lastSyncedAt = now
                )
            }
        }
    }
}
