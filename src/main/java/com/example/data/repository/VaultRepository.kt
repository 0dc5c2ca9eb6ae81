/*
 * Serves as the one entry point the UI layer calls for the vault. Read-only Flows pass straight
 * through from the preferences store, the DAO and the policy repository, with entities mapped to
 * domain items on each emission. Suspend operations that change the remote tree first ask the
 * quota coordinator whether the operation type is allowed, then delegate to the storage engine,
 * and on success report recomputed usage to the policy repository. Connect and sync paths check
 * global and per-user policy for maintenance and suspension around the storage engine call. Writes
 * that add bytes reserve quota under a random id and release it in a finally block.
 */
package com.example.data.repository

import android.net.Uri
import com.example.data.local.DownloadStorageStatus
import com.example.data.local.LocalCacheManager
import com.example.data.local.PendingOpEntity
import com.example.data.local.PreferencesStore
import com.example.data.local.SyncEventEntity
import com.example.data.local.TransferTaskEntity
import com.example.data.local.VaultDao
import com.example.data.remote.GitHubNetworkFactory
import com.example.domain.model.AccountStatusType
import com.example.domain.model.CommitEntry
import com.example.domain.model.ConnectionStep
import com.example.domain.model.DeletedFileRecoveryItem
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.PolicyVerificationState
import com.example.domain.model.RepoConfig
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.SortOption
import com.example.domain.model.StorageQuotaSnapshot
import com.example.domain.model.StorageStats
import com.example.domain.model.ThemeMode
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.domain.model.ViewMode
import com.example.worker.TransferScheduler
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * Main domain-facing facade.
 *
 * Coordinates storage engine access, local cache, transfer scheduling, and preferences.
 */
class VaultRepository(
    private val storageEngine: GitHubStorageEngine,
    private val vaultDao: VaultDao,
    private val preferencesStore: PreferencesStore,
    private val cacheManager: LocalCacheManager,
    private val transferScheduler: TransferScheduler,
    networkFactory: GitHubNetworkFactory,
    private val policyRepository: FirebasePolicyRepository,
    private val quotaCoordinator: StorageQuotaCoordinator
) {
    // ===== Main navigation / dashboard flows =====

    val repoConfig: Flow<RepoConfig?> = preferencesStore.repoConfigFlow
    val policySnapshot: Flow<UserPolicySnapshot> = policyRepository.policyFlow
    /**
     * Kept as a StateFlow so syncRepository can read its current value synchronously right after a
     * policy sync.
     */
    val policyVerificationState: StateFlow<PolicyVerificationState> = policyRepository.verificationState
    val lastVerificationError: StateFlow<String?> = policyRepository.lastVerificationError

    val themeMode: Flow<ThemeMode> = preferencesStore.themeModeFlow
    val viewMode: Flow<ViewMode> = preferencesStore.viewModeFlow
    val sortOption: Flow<SortOption> = preferencesStore.sortOptionFlow
    val lastSyncedAt: Flow<Long?> = preferencesStore.lastSyncedAtFlow
    val lastHeadSha: Flow<String?> = preferencesStore.lastHeadShaFlow
    val lastSyncStatus: Flow<String?> = preferencesStore.lastSyncStatusFlow
    val reduceAnimations: Flow<Boolean> = preferencesStore.reduceAnimationsFlow
    val dismissedAnnouncementKeys: Flow<Set<String>> = preferencesStore.dismissedAnnouncementKeysFlow

    /**
     * Transfer and pending-op flows are exposed as raw entities with no mapping or sorting
     * applied.
     */
    val transfers: Flow<List<TransferTaskEntity>> = vaultDao.observeTransfers()
    val activeTransferCount: Flow<Int> = vaultDao.observeActiveTransferCount()
    val pendingOps: Flow<List<PendingOpEntity>> = vaultDao.observePendingOps()
    val syncEvents: Flow<List<SyncEventEntity>> = vaultDao.observeSyncEvents()

    /**
     * The DAO receives the row limit, so at most 10 entities are mapped per emission; the other
     * dashboard lists pass 12 and 8 the same way.
     */
    val recentFiles: Flow<List<VaultItem>> = vaultDao.observeRecentFiles(10).map { list ->
        list.map { it.toDomain() }
    }
    val recentlyOpenedFiles: Flow<List<VaultItem>> = vaultDao.observeRecentlyOpenedFiles(12).map { list ->
        list.map { it.toDomain() }
    }
    val favorites: Flow<List<VaultItem>> = vaultDao.observeFavorites().map { list ->
        list.map { it.toDomain() }
    }
    val quickFolders: Flow<List<VaultItem>> = vaultDao.observeQuickFolders(8).map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Recomputed from the whole file table on every emission. Only non-directories count toward
     * the first and third values. The fourth value stays 0L here, while reportCurrentVerifiedUsage
     * fills it with config.repoSizeKb. For example, files of 100, 200 and 0 bytes plus 2 folders,
     * with one favourite, give StorageStats(3, 2, 300, 0, 1).
     */
    val storageStats: Flow<StorageStats> = vaultDao.observeAllFiles().map { entities ->
        StorageStats(
            entities.count { !it.isDirectory },
            entities.count { it.isDirectory },
            entities.filter { !it.isDirectory }.sumOf { it.sizeBytes },
            0L,
            entities.count { it.isFavorite }
        )
    }

    // ===== Cache & storage capability =====

    val downloadStorageStatus: DownloadStorageStatus
        get() = cacheManager.getDownloadStorageStatus()

    // ===== Local tree observation =====

    fun observeDirectory(path: String): Flow<List<VaultItem>> {
        // Leading and trailing slashes are stripped so "/docs/" and "docs" query the same parent.
        val normalized = path.trim('/')
        // Directories come first because false sorts before true, then names are compared
        // case-insensitively. For example, folder "B", file "a.txt" and file "C.txt" come out as
        // B, a.txt, C.txt.
        return vaultDao.observeDirectory(normalized).map { entities ->
            entities.map { it.toDomain() }.sortedWith(
                compareBy<VaultItem> { !it.isDirectory }
                    .thenBy { it.name.lowercase() }
            )
        }
    }

    /**
     * Unlike observeDirectory, this applies no sorting, so items arrive in DAO order.
     */
    fun observeAllFiles(): Flow<List<VaultItem>> {
        return vaultDao.observeAllFiles().map { entities -> entities.map { it.toDomain() } }
    }

    fun searchCachedFiles(query: String): Flow<List<VaultItem>> {
        val trimmed = query.trim()
        // The query is trimmed but otherwise passed as is. Results put directories first and then
        // order by full path, which is case-sensitive, unlike the name ordering in
        // observeDirectory.
        return vaultDao.searchFiles(trimmed).map { entities ->
            entities.map { it.toDomain() }.sortedWith(
                compareBy<VaultItem> { !it.isDirectory }
                    .thenBy { it.path }
            )
        }
    }

    // ===== Sync lifecycle =====

    suspend fun ensureTokenCached(): String? = storageEngine.ensureTokenLoaded()
    suspend fun ensureSessionLoaded(): String? {
        // The token may be null and is still passed on. Policy is refreshed only when a repo
        // config is saved, and the resulting snapshot is discarded; callers receive just the
        // token.
        val token = storageEngine.ensureTokenLoaded()
        preferencesStore.getRepoConfigSnapshot()?.let { config ->
            policyRepository.syncPolicyForUser(config, token)
        }
        return token
    }

    suspend fun connectWithUsername(
        username: String,
        token: String,
        onStep: (ConnectionStep) -> Unit
    ): VaultResult<RepoConfig> {
        // The order is local validation, a global maintenance check, the storage connection, and
        // finally a per-user policy check. Bad input or blocking maintenance therefore returns
        // before the storage engine is contacted.
        onStep(ConnectionStep.VALIDATING_INPUT)
        // Only the error branch of the parse is used; on success the raw username is handed to the
        // engine.
        val parse = RepoUrlParser.parseFromUsername(username)
        if (parse is VaultResult.Error) return parse
        val tokenCheck = RepoUrlParser.validateTokenFormat(token)
        if (tokenCheck is VaultResult.Error) return tokenCheck

        val preflight = policyRepository.syncGlobalPolicyOnly()
        // Maintenance blocks connection only when read-only access is not allowed; read-only
        // maintenance lets the flow continue.
        if (preflight.maintenance.enabled && !preflight.maintenance.allowReadOnly) {
            return VaultResult.Error(VaultError.MaintenanceActive(preflight.maintenance.message))
        }

        val connectResult = storageEngine.connectWithUsername(username, token, onStep)
        // Any result that is not Success is returned unchanged to the caller.
        if (connectResult !is VaultResult.Success) return connectResult

        val config = connectResult.data
        val policy = policyRepository.syncPolicyForUser(config, token)
        // The per-user policy needs the config produced by the connection, so it can only be
        // checked after the engine call succeeds.
        if (policy.accountStatus == AccountStatusType.SUSPENDED) {
            return VaultResult.Error(VaultError.AccountSuspended(policy.suspensionReason))
        }
        if (policy.maintenance.enabled && !policy.maintenance.allowReadOnly) {
            return VaultResult.Error(VaultError.MaintenanceActive(policy.maintenance.message))
        }
        // The fresh config and the token are passed explicitly instead of having the helper read
        // them from preferences.
        reportCurrentVerifiedUsage(config, token)
        return connectResult
    }

    suspend fun connectRepository(
        repoUrl: String,
        token: String,
        onStep: (ConnectionStep) -> Unit
    ): VaultResult<RepoConfig> {
        // Follows the same sequence as connectWithUsername, but parses a full repository URL
        // rather than a username.
        onStep(ConnectionStep.VALIDATING_INPUT)
        val parse = RepoUrlParser.parse(repoUrl)
        if (parse is VaultResult.Error) return parse
        val tokenCheck = RepoUrlParser.validateTokenFormat(token)
        if (tokenCheck is VaultResult.Error) return tokenCheck

        val preflight = policyRepository.syncGlobalPolicyOnly()
        if (preflight.maintenance.enabled && !preflight.maintenance.allowReadOnly) {
            return VaultResult.Error(VaultError.MaintenanceActive(preflight.maintenance.message))
        }

        val connectResult = storageEngine.connectRepository(repoUrl, token, onStep)
        if (connectResult !is VaultResult.Success) return connectResult

        val config = connectResult.data
        val policy = policyRepository.syncPolicyForUser(config, token)
        if (policy.accountStatus == AccountStatusType.SUSPENDED) {
            return VaultResult.Error(VaultError.AccountSuspended(policy.suspensionReason))
        }
        if (policy.maintenance.enabled && !policy.maintenance.allowReadOnly) {
            return VaultResult.Error(VaultError.MaintenanceActive(policy.maintenance.message))
        }
        reportCurrentVerifiedUsage(config, token)
        return connectResult
    }

    suspend fun syncFirebasePolicy(): UserPolicySnapshot {
        // The config may be null and is still passed to syncPolicyForUser.
        val config = preferencesStore.getRepoConfigSnapshot()
        val token = storageEngine.ensureTokenLoaded()
        return policyRepository.syncPolicyForUser(config, token)
    }

    suspend fun updateFirebaseSettings(databaseUrl: String, authBridgeUrl: String, webApiKey: String): VaultResult<UserPolicySnapshot> {
        // If saving the settings fails, that error is returned and no policy sync runs. On
        // success, policy is re-synced with the current config and token.
        val result = policyRepository.updateFirebaseConnectionSettings(databaseUrl, authBridgeUrl, webApiKey)
        if (result is VaultResult.Error) return result
        return VaultResult.Success(syncFirebasePolicy())
    }

    suspend fun currentQuotaSnapshot(): StorageQuotaSnapshot = quotaCoordinator.currentQuotaSnapshot()

    suspend fun updateToken(token: String): VaultResult<RepoConfig> =
        storageEngine.updateToken(token)

    suspend fun disconnectRepository() {
        val config = preferencesStore.getRepoConfigSnapshot()
        // The disconnect report is wrapped in runCatching so a failed report does not stop the
        // local cleanup that follows. Quota reservations and the policy session are cleared before
        // the storage engine disconnects.
        if (config != null) {
            runCatching { policyRepository.reportDisconnect(config) }
        }
        quotaCoordinator.clearAllReservations()
        policyRepository.clearSession()
        storageEngine.disconnectRepository()
    }

    suspend fun syncRepository(): VaultResult<Unit> {
        val config = preferencesStore.getRepoConfigSnapshot()
        val token = storageEngine.ensureTokenLoaded()
        // Refuses to sync when the account is suspended or maintenance blocks writes. It also
        // refuses when verification state is UNAVAILABLE and no maintenance is flagged. That state
        // is read after syncPolicyForUser returns. Read-only maintenance with an available
        // verification state still lets the sync proceed.
        val policy = policyRepository.syncPolicyForUser(config, token)
        if (policy.accountStatus == AccountStatusType.SUSPENDED) {
            return VaultResult.Error(VaultError.AccountSuspended(policy.suspensionReason))
        }
        if (policy.maintenance.enabled && !policy.maintenance.allowReadOnly) {
            return VaultResult.Error(VaultError.MaintenanceActive(policy.maintenance.message))
        }
        if (policyRepository.verificationState.value == PolicyVerificationState.UNAVAILABLE && !policy.maintenance.enabled) {
            return VaultResult.Error(VaultError.MaintenanceActive("Unable to verify live server status with Northwind Storage."))
        }
        val result = storageEngine.syncRepositoryTree()
        // Usage is reported only on a successful sync and only when a config was saved.
        if (result is VaultResult.Success && config != null) reportCurrentVerifiedUsage(config, token)
        return result
    }

    /**
     * Unlike the mutations below, listing a directory runs no quota check.
     */
    suspend fun refreshDirectory(path: String): VaultResult<List<VaultItem>> =
        storageEngine.listDirectory(path)

    // ===== File operations =====

    suspend fun createFolder(parentPath: String, folderName: String): VaultResult<VaultItem> {
        // The quota check runs before name validation, so a blocked operation fails even when the
        // name is valid.
        quotaCoordinator.checkOperationAllowed(VaultOperationType.MUTATION).let { if (it is VaultResult.Error) return it }
        if (!FileTypeUtils.isValidVaultEntryName(folderName)) {
            return VaultResult.Error(VaultError.InvalidInput("Folder name contains invalid characters."))
        }
        // Validation sees the untrimmed name, but the path is built from the trimmed one.
        val targetPath = FileTypeUtils.joinPath(parentPath, folderName.trim())
        val result = storageEngine.createFolder(targetPath)
        // Only retryable errors are queued for retryPendingOperations; other errors are just
        // returned.
        if (result is VaultResult.Error && result.error.isRetryable) {
            queuePendingOp("CREATE_FOLDER", targetPath, errorMessage = result.error.userMessage)
        } else if (result is VaultResult.Success) {
            reportCurrentVerifiedUsage()
        }
        return result
    }

    suspend fun createTextFile(
        parentPath: String,
        fileName: String,
        initialContent: String
    ): VaultResult<VaultItem> {
        quotaCoordinator.checkOperationAllowed(VaultOperationType.TEXT_EDIT).let { if (it is VaultResult.Error) return it }
        if (!FileTypeUtils.isValidVaultEntryName(fileName)) {
            return VaultResult.Error(VaultError.InvalidInput("File name contains invalid characters."))
        }
        // Counts UTF-8 bytes, not characters, so "é" reserves 2 bytes.
        val expectedBytes = initialContent.toByteArray(Charsets.UTF_8).size.toLong()
        val reservationId = "txt_${UUID.randomUUID()}"
        // The fourth argument is 0L because a new file replaces no existing bytes. If the
        // reservation fails, the method returns before the try block, so there is nothing to
        // release.
        quotaCoordinator.reserveForUpload(reservationId, fileName.trim(), expectedBytes, 0L).let { if (it is VaultResult.Error) return it }
        return try {
            val targetPath = FileTypeUtils.joinPath(parentPath, fileName.trim())
            // Passes no expected sha and false, whereas saveEditedTextFile passes the caller's sha
            // and true.
            storageEngine.saveTextContent(targetPath, initialContent, null, false).also { if (it is VaultResult.Success) reportCurrentVerifiedUsage() }
        } finally {
            // Runs on success, on error and on exception, so the reservation never outlives the
            // save.
            quotaCoordinator.releaseReservation(reservationId)
        }
    }

    suspend fun saveEditedTextFile(
        remotePath: String,
        content: String,
        expectedSha: String
    ): VaultResult<VaultItem> {
        quotaCoordinator.checkOperationAllowed(VaultOperationType.TEXT_EDIT).let { if (it is VaultResult.Error) return it }
        // Old size comes from the local DAO row. With no row it is 0, and the full new size counts
        // as growth. For example, editing a 1000-byte file to 1200 bytes reserves with 1200 new
        // and 1000 old.
        val existing = vaultDao.getFileByPath(remotePath.trim('/'))
        val oldBytes = existing?.sizeBytes ?: 0L
        val newBytes = content.toByteArray(Charsets.UTF_8).size.toLong()
        val reservationId = "edit_${UUID.randomUUID()}"
        // The last path segment serves as the display name for the reservation.
        quotaCoordinator.reserveForUpload(reservationId, remotePath.substringAfterLast('/'), newBytes, oldBytes).let { if (it is VaultResult.Error) return it }
        return try {
            storageEngine.saveTextContent(remotePath, content, expectedSha, true).also { if (it is VaultResult.Success) reportCurrentVerifiedUsage() }
        } finally {
            quotaCoordinator.releaseReservation(reservationId)
        }
    }

    /**
     * Renaming and moving report no usage, since they change paths rather than stored bytes.
     */
    suspend fun renameItem(item: VaultItem, newName: String): VaultResult<Unit> {
        quotaCoordinator.checkOperationAllowed(VaultOperationType.MUTATION).let { if (it is VaultResult.Error) return it }
        if (!FileTypeUtils.isValidVaultEntryName(newName)) {
            return VaultResult.Error(VaultError.InvalidInput("Invalid name."))
        }
        // The new name stays in the item's current parent folder.
        val targetPath = FileTypeUtils.joinPath(item.parentPath, newName.trim())
        return storageEngine.renameOrMove(item, targetPath)
    }

    suspend fun moveItems(items: List<VaultItem>, destinationFolder: String): VaultResult<Unit> {
        quotaCoordinator.checkOperationAllowed(VaultOperationType.MUTATION).let { if (it is VaultResult.Error) return it }
        return storageEngine.bulkMove(items, destinationFolder)
    }

    suspend fun copyItems(items: List<VaultItem>, destinationFolder: String): VaultResult<Unit> {
        // Copying is checked as UPLOAD because it adds stored bytes. The estimate sums file sizes
        // only, and selected folders add 0. Files of 500 and 300 bytes plus a folder reserve 800.
        // When the estimate is 0, no reservation is made, but the finally block still releases the
        // unused id.
        quotaCoordinator.checkOperationAllowed(VaultOperationType.UPLOAD).let { if (it is VaultResult.Error) return it }
        val estimated = items.sumOf { if (it.isDirectory) 0L else it.sizeBytes }
        val reservationId = "copy_${UUID.randomUUID()}"
        if (estimated > 0) quotaCoordinator.reserveForUpload(reservationId, "Copied items", estimated, 0L).let { if (it is VaultResult.Error) return it }
        return try {
            storageEngine.copyItems(items, destinationFolder).also { if (it is VaultResult.Success) reportCurrentVerifiedUsage() }
        } finally {
            quotaCoordinator.releaseReservation(reservationId)
        }
    }

    suspend fun deleteItems(items: List<VaultItem>): VaultResult<Unit> {
        quotaCoordinator.checkOperationAllowed(VaultOperationType.MUTATION).let { if (it is VaultResult.Error) return it }
        // Deletion frees bytes, so usage is reported afterwards.
        return storageEngine.deleteItems(items).also { if (it is VaultResult.Success) reportCurrentVerifiedUsage() }
    }

    suspend fun toggleFavorite(item: VaultItem) {
        // The new value is the inverse of the item's snapshot flag, not of the current DAO row.
        // The path is not slash-trimmed here, unlike markFileOpened.
        vaultDao.setFavorite(item.path, !item.isFavorite)
    }

    suspend fun setFavoritesBulk(items: List<VaultItem>, isFavorite: Boolean) {
        // An empty selection returns early without calling the DAO.
        if (items.isEmpty()) return
        vaultDao.setFavoritesBulk(items.map { it.path }, isFavorite)
    }

    suspend fun markFileOpened(path: String) {
        vaultDao.markFileOpened(path.trim('/'))
    }

    // ===== Transfers =====

    suspend fun enqueueUploads(uris: List<Uri>, targetDirectory: String, replaceFileName: String? = null, expectedSha: String? = null, allowOverwrite: Boolean = false): VaultResult<List<TransferTaskEntity>> =
        transferScheduler.enqueueUploads(uris, targetDirectory, replaceFileName, expectedSha, allowOverwrite)

    /**
     * A null destination is passed on as is for the scheduler to handle.
     */
    suspend fun enqueueDownload(item: VaultItem, destinationUri: Uri? = null): VaultResult<TransferTaskEntity> =
        transferScheduler.enqueueDownload(item, destinationUri)

    suspend fun enqueueBulkDownload(items: List<VaultItem>): VaultResult<Int> =
        transferScheduler.enqueueBulkDownload(items)

    suspend fun retryTransfer(taskId: String): VaultResult<Unit> = transferScheduler.retryTransfer(taskId)
    /**
     * Returns the count the scheduler reports for retried failed transfers.
     */
    suspend fun retryAllFailedTransfers(): Int = transferScheduler.retryAllFailed()
    suspend fun cancelTransfer(taskId: String) = transferScheduler.cancelTransfer(taskId)
    suspend fun clearFinishedTransfers() = transferScheduler.clearFinished()

    // ===== Viewers / cache =====

    suspend fun loadFileForViewer(remotePath: String): VaultResult<Pair<VaultItem, File>> {
        // Viewer opens are gated as DOWNLOAD even when a cached copy is served.
        quotaCoordinator.checkOperationAllowed(VaultOperationType.DOWNLOAD).let { if (it is VaultResult.Error) return it }
        val meta = storageEngine.getFileMetadata(remotePath)
        if (meta !is VaultResult.Success) {
            // Offline fallback: serve the locally cached copy if it is still on disk
            val cached = vaultDao.getFileByPath(remotePath.trim('/'))?.toDomain()
            // When metadata cannot be fetched, a cached copy is served only if its path is
            // non-blank and the file still exists. The cached item and its stored sha are returned
            // as they are.
            if (cached != null && !cached.localCachePath.isNullOrBlank() && File(cached.localCachePath).exists()) {
                vaultDao.markFileOpened(cached.path)
                return VaultResult.Success(cached to File(cached.localCachePath))
            }
            // With no usable cached copy, the metadata error is returned.
            return meta as VaultResult.Error
        }
        val item = meta.data
        // The cache file is derived from both path and sha, so a new sha on the remote maps to a
        // different cache file.
        val cacheFile = cacheManager.createCacheFileForRepoPath(item.path, item.sha)
        // The cached copy is reused only when its length matches the reported size. A partial
        // download of 400 out of 1000 bytes is fetched again.
        if (cacheFile.exists() && cacheFile.length() == item.sizeBytes) {
            vaultDao.markFileOpened(item.path)
            return VaultResult.Success(item to cacheFile)
        }
        // Streams into the cache file. The file returned by the download result is what reaches
        // the caller.
        val download = storageEngine.downloadFileStreamed(item.path, item.sha, cacheFile)
        if (download is VaultResult.Success) {
            vaultDao.markFileOpened(item.path)
            return VaultResult.Success(item to download.data)
        }
        return download as VaultResult.Error
    }

    /**
     * Hashing runs on the IO dispatcher. A cached local copy is hashed when present, without
     * comparing it to the remote sha.
     */
    suspend fun computeFileSha256(item: VaultItem): VaultResult<String> = withContext(Dispatchers.IO) {
        val cached = item.localCachePath?.let(::File)?.takeIf { it.exists() }
        if (cached != null) return@withContext VaultResult.Success(FileTypeUtils.sha256Hex(cached))
        val remote = storageEngine.getFileMetadata(item.path)
        if (remote !is VaultResult.Success) return@withContext remote as VaultResult.Error
        // A remote file is downloaded into a temp file that is deleted in the finally block, so
        // hashing never fills the cache.
        val temp = cacheManager.createTempFile("sha_", ".tmp")
        return@withContext try {
            storageEngine.downloadFileStreamed(remote.data.path, remote.data.sha, temp).let { download ->
                if (download is VaultResult.Success) VaultResult.Success(FileTypeUtils.sha256Hex(download.data))
                else (download as VaultResult.Error)
            }
        } finally {
            temp.delete()
        }
    }

    suspend fun getCommitHistory(filePath: String? = null): VaultResult<List<CommitEntry>> =
        storageEngine.getCommitHistory(filePath)

    suspend fun getRecentlyDeletedItems(): VaultResult<List<DeletedFileRecoveryItem>> =
        storageEngine.getRecentlyDeletedItems()

    suspend fun restoreFileFromCommit(
        remotePath: String,
        commitSha: String
    ): VaultResult<VaultItem> {
        // Restores are gated as GIT_RECOVERY and reported afterwards, since a restore writes
        // content back.
        quotaCoordinator.checkOperationAllowed(VaultOperationType.GIT_RECOVERY).let { if (it is VaultResult.Error) return it }
        return storageEngine.restoreFileFromCommit(remotePath, commitSha).also { if (it is VaultResult.Success) reportCurrentVerifiedUsage() }
    }

    private suspend fun reportCurrentVerifiedUsage(explicitConfig: RepoConfig? = null, explicitToken: String? = null) {
        // Explicit values win over saved ones. With no config anywhere the report is skipped
        // silently, while a null token is still passed on. Stats come from a one-off DAO snapshot,
        // and the fourth value is config.repoSizeKb.
        val config = explicitConfig ?: preferencesStore.getRepoConfigSnapshot() ?: return
        val token = explicitToken ?: storageEngine.ensureTokenLoaded()
        val allFiles = vaultDao.getAllFilesSnapshot()
        val flatFiles = allFiles.filter { !it.isDirectory }
        val stats = StorageStats(
            flatFiles.size,
            allFiles.count { it.isDirectory },
            flatFiles.sumOf { it.sizeBytes },
            config.repoSizeKb,
            allFiles.count { it.isFavorite }
        )
        policyRepository.reportVerifiedStorageUsage(config, stats, token)
    }

    // ===== Pending ops / recovery =====

    suspend fun retryPendingOperations(): Int {
        // Works on a snapshot and replays ops one after another. Only CREATE_FOLDER is retried.
        // The return value counts successes only; for example, one folder success, one folder
        // failure and one other op type return 1.
        val pending = vaultDao.getPendingOpsSnapshot()
        var succeeded = 0
        pending.forEach { op ->
            when (op.opType) {
                "CREATE_FOLDER" -> {
                    when (val result = storageEngine.createFolder(op.sourcePath)) {
                        is VaultResult.Success -> {
                            vaultDao.deletePendingOp(op.id)
                            succeeded++
                        }
                        is VaultResult.Error -> {
                            // Upserting the same id overwrites the row with the latest error
                            // message instead of adding a new one.
                            vaultDao.upsertPendingOp(
                                op.copy(status = "FAILED", errorMessage = result.error.userMessage)
                            )
                        }
                    }
                }
                else -> {
                    // Op types other than CREATE_FOLDER are deleted without a retry and are not
                    // counted as successes.
                    vaultDao.deletePendingOp(op.id)
                }
            }
        }
        return succeeded
    }

    suspend fun dismissPendingOp(id: String) = vaultDao.deletePendingOp(id)

    private suspend fun queuePendingOp(opType: String, sourcePath: String, targetPath: String? = null, errorMessage: String? = null) {
        // Each call creates a fresh random id, so repeated failures on the same path add separate
        // rows. Ops start with status FAILED until a retry succeeds and deletes them.
        vaultDao.upsertPendingOp(
            PendingOpEntity(
                id = UUID.randomUUID().toString(),
                opType = opType,
                sourcePath = sourcePath,
                targetPath = targetPath,
                status = "FAILED",
                errorMessage = errorMessage
            )
        )
    }

    // ===== Preferences =====

    suspend fun setThemeMode(mode: ThemeMode) = preferencesStore.setThemeMode(mode)
    /**
     * Preference setters write through the preferences store; the matching Flows at the top of the
     * class read from the same store.
     */
    suspend fun setViewMode(mode: ViewMode) = preferencesStore.setViewMode(mode)
    suspend fun setSortOption(option: SortOption) = preferencesStore.setSortOption(option)
    suspend fun setReduceAnimations(reduce: Boolean) = preferencesStore.setReduceAnimations(reduce)
    suspend fun dismissAnnouncement(dismissalKey: String) = preferencesStore.markAnnouncementDismissed(dismissalKey)

    // ===== Cache maintenance =====

    suspend fun getCacheSizeBytes(): Long = cacheManager.calculateCacheSizeBytes()
    suspend fun getDownloadsSizeBytes(): Long = cacheManager.calculateDownloadsSizeBytes()
    /**
     * The Boolean result from the cache manager is returned unchanged for both clear operations.
     */
    suspend fun clearPreviewCache(): Boolean = cacheManager.clearPreviewCache()
    suspend fun clearDownloads(): Boolean = cacheManager.clearDownloads()
    /**
     * Stale temp-file pruning is delegated entirely to the cache manager.
     */
    suspend fun pruneStaleTempFiles() = cacheManager.pruneStaleTempFiles()
}
