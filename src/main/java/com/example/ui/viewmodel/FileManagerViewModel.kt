/*
 * Backs a file-browser screen over a vault repository and exposes three outputs: one immutable UI
 * state flow, a stream of short text messages, and at most one modal notice. The current path in
 * that UI state drives which directory the repository observes. That listing is then merged with
 * the search query, the filter and the persisted sort option to produce the visible items. Each
 * user action launches a coroutine in viewModelScope, usually sets the loading flag around one
 * repository call, and sends failures through handleVaultError. Selection, clipboard, checksum and
 * history data all live in the same UI state, so every change goes through copy-and-update.
 */
package com.example.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.VaultRepository
import com.example.domain.model.FileFilter
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.RepoConfig
import com.example.domain.model.SortOption
import com.example.domain.model.StorageStats
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import com.example.domain.model.ViewMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FileManagerViewModel(
    private val repository: VaultRepository
) : ViewModel() {

    /**
     * Single source for path, query, filter, selection, clipboard, loading, checksum and history.
     * Always change it through update { copy(...) }, so that coroutines running at the same time
     * each apply an atomic read-modify-write instead of overwriting one another.
     */
    private val _uiState = MutableStateFlow(FileManagerUiState())
    val uiState: StateFlow<FileManagerUiState> = _uiState.asStateFlow()

    /**
     * With eight buffer slots, tryEmit can hand a message to slow collectors without suspending.
     * There is no replay, so a message emitted while nothing collects is not kept.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Holds at most one notice. A newer error replaces the current one, and it stays until
     * dismissDialogueNotice clears it.
     */
    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    /**
     * Decides between a blocking notice and a transient message. Maintenance and suspension start
     * a background policy sync whose failure runCatching swallows, so the notice still appears.
     * Quota, disabled-feature and file-size errors share one "Action Restricted" notice. Every
     * other error becomes a plain message.
     */
    private fun handleVaultError(error: VaultError) {
        when (error) {
            is VaultError.MaintenanceActive -> {
                // The launch is not awaited, so the notice is set at once, while the sync is still
                // running.
                viewModelScope.launch { runCatching { repository.syncFirebasePolicy() } }
                _dialogueNotice.value = VaultDialogueNotice(
                    title = "Acme Vault Maintenance",
                    message = error.userMessage,
                    isMaintenance = true,
                    isError = false
                )
            }
            is VaultError.AccountSuspended -> {
                viewModelScope.launch { runCatching { repository.syncFirebasePolicy() } }
                _dialogueNotice.value = VaultDialogueNotice(
                    title = "Access Suspended",
                    message = error.userMessage,
                    isMaintenance = false,
                    isError = true
                )
            }
            is VaultError.StorageQuotaExceeded,
            is VaultError.FeatureDisabled,
            is VaultError.FileTooLarge -> {
                _dialogueNotice.value = VaultDialogueNotice(
                    title = "Action Restricted",
                    message = error.userMessage,
                    isMaintenance = false,
                    isError = false
                )
            }
            else -> _messages.tryEmit(error.userMessage)
        }
    }

    // ViewModel initialization
    init {
        // Runs once per ViewModel instance. Actions launched later do not wait for this call to
        // finish.
        viewModelScope.launch {
            repository.ensureTokenCached()
        }
    }

    // Direct observable Repository Flows
    val repoConfig: StateFlow<RepoConfig?> = repository.repoConfig
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Kotlin runs property initializers in textual order, so flows built from these properties,
     * such as storageStats and displayedItems, must stay below them. WhileSubscribed(5000) keeps
     * each upstream alive for five seconds after the last collector leaves, so a brief resubscribe
     * does not restart collection. Until the repository emits, collectors see the given initial
     * value.
     */
    val policySnapshot: StateFlow<UserPolicySnapshot> = repository.policySnapshot
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPolicySnapshot())

    val viewMode: StateFlow<ViewMode> = repository.viewMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ViewMode.LIST)

    val sortOption: StateFlow<SortOption> = repository.sortOption
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SortOption.NAME_ASC)

    val lastSyncedAt: StateFlow<Long?> = repository.lastSyncedAt
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    val lastSyncStatus: StateFlow<String?> = repository.lastSyncStatus
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Ready")

    /**
     * Overrides the repo size in storage stats with the live config value, using 0 when no config
     * exists. Every other field passes through copy unchanged. combine emits once both sources
     * have emitted, and repoConfig, being a StateFlow, supplies null at once.
     */
    val storageStats: StateFlow<StorageStats> = combine(
        repository.storageStats,
        repoConfig
    ) { stats, config ->
        stats.copy(repoSizeKb = config?.repoSizeKb ?: 0L)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StorageStats())

    val recentFiles: StateFlow<List<VaultItem>> = repository.recentFiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val recentlyOpenedFiles: StateFlow<List<VaultItem>> = repository.recentlyOpenedFiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val quickFolders: StateFlow<List<VaultItem>> = repository.quickFolders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Each state becomes ((currentPath, trimmed searchQuery), activeFilter == FAVORITES); trimming
     * empties a query made only of spaces. distinctUntilChanged restarts observation only when
     * that changes, not on selection or loading updates. flatMapLatest cancels the previous
     * observation, so a listing from a folder already left cannot reach the screen: a non-blank
     * query observes all files, favorites at the empty root path give the favorites, and anything
     * else observes the current directory.
     */
    private val rawItemsFlow: Flow<List<VaultItem>> = _uiState
        .map { value -> Pair(Pair(value.currentPath, value.searchQuery.trim()), value.activeFilter == FileFilter.FAVORITES) }
        .distinctUntilChanged()
        .flatMapLatest {
            val (pathQuery, isFavorites) = it
            val (currentPath, searchQuery) = pathQuery
            if (searchQuery.isNotBlank()) {
                repository.observeAllFiles()
            } else if (isFavorites && currentPath.isEmpty()) {
                repository.favorites
            } else {
                repository.observeDirectory(currentPath)
            }
        }

    /**
     * Pairs the trimmed query with the filter and drops repeats, so unrelated state changes do not
     * rerun filtering and spaces around the query never reach it.
     */
    private val queryAndFilterFlow: Flow<Pair<String, FileFilter>> = _uiState
        .map { Pair(it.searchQuery.trim(), it.activeFilter) }
        .distinctUntilChanged()

    // Directory listing state combined with local filtering, search & sorting
    val displayedItems: StateFlow<List<VaultItem>> = combine(
        rawItemsFlow,
        queryAndFilterFlow,
        sortOption
    ) { items, (query, filter), sort ->
        val filtered = items.filter { item ->
            FileTypeUtils.matchesFilter(item, filter) && FileTypeUtils.matchesAdvancedSearch(item, query)
        }
        
        sortItems(filtered, sort)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Every option sorts directories first, because the key !isDirectory is false for folders and
     * false orders before true. Names compare lowercased, so folder "z", "b.txt" and "A.txt" under
     * NAME_ASC give z, A.txt, b.txt. The descending options reverse only the later keys, so
     * folders stay on top. LAST_UPDATED puts the newest first by the later of lastSyncedAt and
     * lastOpenedAt (an item synced at 10 and opened at 40 ranks by 40) and breaks ties by name.
     * sortedWith is stable, so fully equal items keep repository order.
     */
    private fun sortItems(items: List<VaultItem>, sort: SortOption): List<VaultItem> {
        return when (sort) {
            SortOption.NAME_ASC -> items.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            SortOption.NAME_DESC -> items.sortedWith(compareBy<VaultItem> { !it.isDirectory }.thenByDescending { it.name.lowercase() })
            SortOption.SIZE_ASC -> items.sortedWith(compareBy({ !it.isDirectory }, { it.sizeBytes }))
            SortOption.SIZE_DESC -> items.sortedWith(compareBy<VaultItem> { !it.isDirectory }.thenByDescending { it.sizeBytes })
            SortOption.LAST_UPDATED -> items.sortedWith(compareBy<VaultItem> { !it.isDirectory }.thenByDescending { maxOf(it.lastSyncedAt, it.lastOpenedAt) }.thenBy { it.name.lowercase() })
            SortOption.TYPE -> items.sortedWith(compareBy({ !it.isDirectory }, { it.extension }, { it.name.lowercase() }))
        }
    }

    // Navigation Actions
    fun navigateTo(path: String) {
        // Strips leading and trailing slashes, so "/docs/a/" becomes "docs/a" and the root is the
        // empty string that navigateUp tests for.
        val cleanPath = path.trim('/')
        // Selection and search are reset because they belong to the folder being left. The filter
        // and the clipboard carry over.
        _uiState.update { it.copy(currentPath = cleanPath, selectedPaths = emptySet(), searchQuery = "") }
        // A silent refresh shows no spinner. The fetch result itself is not used on success, so
        // the list reaches the screen only through observeDirectory.
        refreshCurrentDirectory(silent = true)
    }

    /**
     * Returns false at the root, which lets the caller treat the back action some other way there.
     */
    fun navigateUp(): Boolean {
        val currentPath = _uiState.value.currentPath
        if (currentPath.isEmpty()) return false
        val parent = FileTypeUtils.parentOf(currentPath)
        navigateTo(parent)
        return true
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun onFilterSelected(filter: FileFilter) {
        _uiState.update { it.copy(activeFilter = filter) }
    }

    fun toggleViewMode() {
        viewModelScope.launch {
            // Flips between LIST and GRID and persists the choice. The new mode comes back through
            // repository.viewMode rather than being set here.
            val next = if (viewMode.value == ViewMode.LIST) ViewMode.GRID else ViewMode.LIST
            repository.setViewMode(next)
        }
    }

    fun setSortOption(option: SortOption) {
        viewModelScope.launch {
            repository.setSortOption(option)
        }
    }

    /**
     * Reloads the current directory's contents from the repository, and shows the loading state
     * and errors only when the refresh is not silent.
     */
    fun refreshCurrentDirectory(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) {
                _uiState.update { it.copy(isRefreshing = true) }
            }
            
            val currentPath = _uiState.value.currentPath
            val res = repository.refreshDirectory(currentPath)
            
            // Cleared even on a silent refresh, so any loading state that another call started also ends
            // here.
            _uiState.update { it.copy(isRefreshing = false) }
            
            if (res is VaultResult.Error && !silent) {
                handleVaultError(res.error)
            }
        }
    }

    /**
     * A success message is emitted only after the whole repository sync returns. Failures go
     * through the shared notice/message routing.
     */
    fun syncRepository() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            val result = repository.syncRepository()
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Synced successfully")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    // Bulk Selection
    fun toggleSelection(path: String) {
        // add returns false when the path is already present, and then it is removed instead. A
        // fresh set keeps the state value immutable.
        _uiState.update { state ->
            val paths = state.selectedPaths.toMutableSet()
            if (!paths.add(path)) paths.remove(path)
            state.copy(selectedPaths = paths)
        }
    }

    fun selectAllVisible() {
        // Uses the filtered and sorted list, so items hidden by search or filter are not selected.
        // Any earlier selection is replaced, not extended.
        val currentVisiblePaths = displayedItems.value.map { it.path }.toSet()
        _uiState.update { it.copy(selectedPaths = currentVisiblePaths) }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectedPaths = emptySet()) }
    }

    // Favorites
    fun toggleFavorite(item: VaultItem) {
        viewModelScope.launch {
            repository.toggleFavorite(item)
            // item is the object from before the toggle, so isFavorite true means it has just been
            // removed.
            val message = if (item.isFavorite) "Removed '${item.name}' from Favorites" else "Added '${item.name}' to Favorites"
            _messages.tryEmit(message)
        }
    }

    fun bulkSetFavorite(items: List<VaultItem>, isFavorite: Boolean) {
        // An empty list returns before any coroutine or message, and the selection is left
        // untouched.
        if (items.isEmpty()) return
        viewModelScope.launch {
            repository.setFavoritesBulk(items, isFavorite)
            _uiState.update { it.copy(selectedPaths = emptySet()) }
            val msg = if (isFavorite) "Pinned ${items.size} item(s) to Favorites" else "Unpinned ${items.size} item(s)"
            _messages.tryEmit(msg)
        }
    }

    // File and Folder operations
    fun createFolder(name: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            // The folder is created in the path current when the coroutine runs. The success
            // message uses the name returned in result.data.
            val result = repository.createFolder(_uiState.value.currentPath, name)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Folder '${result.data.name}' created")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun createTextFile(name: String, initialContent: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            val result = repository.createTextFile(_uiState.value.currentPath, name, initialContent)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Created '${result.data.name}'")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun renameItem(item: VaultItem, newName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            val result = repository.renameItem(item, newName)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Renamed to '$newName'")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun deleteItems(items: List<VaultItem>) {
        if (items.isEmpty()) return
        viewModelScope.launch {
            // Selection is cleared before the delete starts, so it stays cleared even if the
            // delete fails.
            _uiState.update { it.copy(isRefreshing = true, selectedPaths = emptySet()) }
            val result = repository.deleteItems(items)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Deleted ${items.size} item(s)")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    // Move / Copy Staging
    fun stageForMove(items: List<VaultItem>) {
        // navigateTo does not touch clipboardItems, so the staged items survive navigation until a
        // paste or a clear. clipboardIsMove decides move versus copy at paste time.
        _uiState.update {
            it.copy(
                clipboardItems = items,
                clipboardIsMove = true,
                selectedPaths = emptySet()
            )
        }
        _messages.tryEmit("Navigate to destination folder and tap Paste / Move Here")
    }

    fun stageForCopy(items: List<VaultItem>) {
        _uiState.update {
            it.copy(
                clipboardItems = items,
                clipboardIsMove = false,
                selectedPaths = emptySet()
            )
        }
        _messages.tryEmit("Navigate to destination folder and tap Paste Here")
    }

    fun clearClipboard() {
        // Leaves clipboardIsMove as it is. The next stage call always sets it again.
        _uiState.update { it.copy(clipboardItems = emptyList()) }
    }

    fun executePasteIntoCurrentFolder() {
        // The snapshot fixes the destination path and the move/copy mode at the moment of the tap,
        // even if the state changes while the call runs.
        val state = _uiState.value
        val items = state.clipboardItems
        if (items.isEmpty()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            val result = if (state.clipboardIsMove) {
                repository.moveItems(items, state.currentPath)
            } else {
                repository.copyItems(items, state.currentPath)
            }

            when (result) {
                is VaultResult.Success -> {
                    val action = if (state.clipboardIsMove) "Moved" else "Copied"
                    _messages.tryEmit("$action ${items.size} item(s)")
                    // The clipboard is emptied only on success, so a failed paste can be retried.
                    _uiState.update { it.copy(clipboardItems = emptyList()) }
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun uploadFiles(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Items are only queued for transfer. result.data holds the queued entries, and its
            // size is what the message reports.
            val result = repository.enqueueUploads(
                uris = uris,
                targetDirectory = _uiState.value.currentPath
            )
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Queued ${result.data.size} upload(s) in Transfers")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
        }
    }

    fun replaceFile(targetItem: VaultItem, uri: Uri) {
        viewModelScope.launch {
            // Uploads into the target's own folder under its existing name, passing its sha and
            // allowOverwrite so the repository treats the upload as an overwrite.
            val result = repository.enqueueUploads(
                uris = listOf(uri),
                targetDirectory = targetItem.parentPath,
                replaceFileName = targetItem.name,
                expectedSha = targetItem.sha,
                allowOverwrite = true
            )
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Queued replacement upload for '${targetItem.name}'")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
        }
    }

    fun downloadItem(item: VaultItem, destinationUri: Uri? = null) {
        // Folders are refused here with a hint. Only files reach the repository, with a null
        // destinationUri passed through as is.
        if (item.isDirectory) {
            _messages.tryEmit("Open a folder and select its files to download.")
            return
        }

        viewModelScope.launch {
            val result = repository.enqueueDownload(item, destinationUri)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Queued download for '${item.name}'")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
        }
    }

    fun bulkDownload(items: List<VaultItem>) {
        viewModelScope.launch {
            // Selection is cleared before the call. result.data is the count queued, so 0 gives
            // "No files selected for download".
            _uiState.update { it.copy(selectedPaths = emptySet()) }
            val result = repository.enqueueBulkDownload(items)
            when (result) {
                is VaultResult.Success -> {
                    val msg = if (result.data > 0) {
                        "Queued ${result.data} file download(s)"
                    } else {
                        "No files selected for download"
                    }
                    _messages.tryEmit(msg)
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
        }
    }

    fun computeChecksum(item: VaultItem) {
        if (item.isDirectory) return
        // The state is set before the launch, so the spinner appears at once. Errors here go
        // straight to messages and never open a notice.
        _uiState.update { it.copy(checksumTargetPath = item.path, checksumSha256 = null, isComputingChecksum = true) }
        viewModelScope.launch {
            val result = repository.computeFileSha256(item)
            when (result) {
                is VaultResult.Success -> _uiState.update {
                    it.copy(checksumTargetPath = item.path, checksumSha256 = result.data, isComputingChecksum = false)
                }
                is VaultResult.Error -> {
                    _uiState.update { it.copy(isComputingChecksum = false) }
                    _messages.tryEmit(result.error.userMessage)
                }
            }
        }
    }

    fun clearChecksumState() {
        _uiState.update { it.copy(checksumTargetPath = null, checksumSha256 = null, isComputingChecksum = false) }
    }

    fun loadFileHistory(item: VaultItem) {
        // Earlier history is cleared first, so an old file's entries never show under the new
        // item.
        _uiState.update { it.copy(historyTarget = item, historyCommits = emptyList(), isHistoryLoading = true) }
        viewModelScope.launch {
            when (val result = repository.getCommitHistory(item.path)) {
                // A late answer for a file whose history is no longer open is dropped.
                is VaultResult.Success -> _uiState.update {
                    if (it.historyTarget?.path != item.path) it else it.copy(historyCommits = result.data, isHistoryLoading = false)
                }
                is VaultResult.Error -> {
                    _uiState.update { if (it.historyTarget?.path != item.path) it else it.copy(isHistoryLoading = false) }
                    _messages.tryEmit(result.error.userMessage)
                }
            }
        }
    }

    fun dismissHistory() {
        _uiState.update { it.copy(historyTarget = null, historyCommits = emptyList(), isHistoryLoading = false) }
    }

    fun restoreVersion(item: VaultItem, commitSha: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isHistoryLoading = true) }
            when (val result = repository.restoreFileFromCommit(item.path, commitSha)) {
                is VaultResult.Success -> {
                    // take(7) shortens the commit id for display, so a 40-character sha shows only
                    // its first seven characters. On success, dismissHistory closes the history
                    // view.
                    _messages.tryEmit("Restored '${item.name}' from ${commitSha.take(7)}")
                    dismissHistory()
                }
                is VaultResult.Error -> {
                    _uiState.update { it.copy(isHistoryLoading = false) }
                    handleVaultError(result.error)
                }
            }
        }
    }
}
