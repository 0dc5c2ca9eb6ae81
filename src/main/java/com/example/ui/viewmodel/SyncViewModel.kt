/*
 * Exposes vault sync state to the UI and runs user-triggered sync, retry, history and restore
 * actions against VaultRepository. Repository streams become StateFlows that stay live only while
 * observed. Commit history and recently deleted items are pulled into private MutableStateFlows by
 * explicit load calls; init issues these once, and a successful sync or restore issues them again.
 * Outcomes reach the UI by two routes: short texts on the messages SharedFlow, and a single
 * dialogue notice for maintenance or suspension errors that stays set until dismissDialogueNotice
 * clears it. isSyncing is one flag written by sync, retry and restore alike.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PendingOpEntity
import com.example.data.local.SyncEventEntity
import com.example.data.repository.VaultRepository
import com.example.domain.model.CommitEntry
import com.example.domain.model.DeletedFileRecoveryItem
import com.example.domain.model.FileCategory
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One row of the storage chart: the display label, the summed bytes and the file count for a
 * group, plus the slot key (CODE, DOCS, MEDIA, ARCHIVES or OTHER) it came from.
 */
data class CategoryStorageBreakdown(
    val categoryName: String,
    val bytes: Long,
    val count: Int,
    val slot: String
)

class SyncViewModel(
    private val repository: VaultRepository
) : ViewModel() {

    /**
     * Each repository stream is held as a StateFlow with a default until its first value arrives;
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last observer
     * leaves, so a brief resubscribe, such as after a rotation, does not restart it.
     */
    val policySnapshot: StateFlow<UserPolicySnapshot> = repository.policySnapshot
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPolicySnapshot())

    val lastSyncedAt: StateFlow<Long?> = repository.lastSyncedAt
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    val lastHeadSha: StateFlow<String?> = repository.lastHeadSha
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val lastSyncStatus: StateFlow<String?> = repository.lastSyncStatus
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Ready")

    val pendingOps: StateFlow<List<PendingOpEntity>> = repository.pendingOps
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val syncEvents: StateFlow<List<SyncEventEntity>> = repository.syncEvents
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val storageBreakdown: StateFlow<List<CategoryStorageBreakdown>> = repository.observeAllFiles()
        .map { items ->
            val nonFolders = items.filter { !it.isDirectory }
            // With no plain files the result is an empty list rather than five zero rows.
            if (nonFolders.isEmpty()) emptyList()
            else {
                // linkedMapOf fixes the slot order, which decides the order of rows whose byte
                // totals tie, because sortedByDescending is stable.
                val grouped = linkedMapOf(
                    "CODE" to Pair("Code & Config", mutableListOf<Long>()),
                    "DOCS" to Pair("Documents & Text", mutableListOf<Long>()),
                    "MEDIA" to Pair("Images & Media", mutableListOf<Long>()),
                    "ARCHIVES" to Pair("Archives & APKs", mutableListOf<Long>()),
                    "OTHER" to Pair("Other Binary", mutableListOf<Long>())
                )
                // Every FileCategory maps to exactly one slot; the when is used as an expression
                // with no else, so a new enum constant fails to compile here until it is assigned
                // a slot.
                nonFolders.forEach { item ->
                    val slot = when (item.category) {
                        FileCategory.CODE,
                        FileCategory.JSON,
                        FileCategory.XML,
                        FileCategory.HTML -> "CODE"
                        FileCategory.TEXT,
                        FileCategory.PDF -> "DOCS"
                        FileCategory.IMAGE,
                        FileCategory.SVG,
                        FileCategory.AUDIO,
                        FileCategory.VIDEO -> "MEDIA"
                        FileCategory.ARCHIVE,
                        FileCategory.APK,
                        FileCategory.DEX -> "ARCHIVES"
                        // FOLDER lands in OTHER, though entries flagged isDirectory never reach
                        // this point.
                        FileCategory.FOLDER,
                        FileCategory.BINARY -> "OTHER"
                    }
                    // Negative sizes count as zero bytes but still add to the file count.
                    grouped[slot]?.second?.add(item.sizeBytes.coerceAtLeast(0L))
                }

                // Empty slots are dropped, then rows sort by bytes. Example: a 1200-byte JSON file
                // and an 800-byte CODE file give Code & Config with 2000 bytes and count 2; one
                // 5000-byte IMAGE gives Images & Media with 5000 bytes and count 1, so Media is
                // listed first.
                grouped.entries.mapNotNull { (slot, pair) ->
                    val (name, sizesList) = pair
                    if (sizesList.isEmpty()) null else CategoryStorageBreakdown(name, sizesList.sum(), sizesList.size, slot)
                }.sortedByDescending { it.bytes }
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _commits = MutableStateFlow<List<CommitEntry>>(emptyList())
    val commits: StateFlow<List<CommitEntry>> = _commits.asStateFlow()

    private val _deletedItems = MutableStateFlow<List<DeletedFileRecoveryItem>>(emptyList())
    val deletedItems: StateFlow<List<DeletedFileRecoveryItem>> = _deletedItems.asStateFlow()

    private val _isLoadingDeleted = MutableStateFlow(false)
    val isLoadingDeleted: StateFlow<Boolean> = _isLoadingDeleted.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Messages are one-shot with no replay. With no collector a message is lost, and when
     * collectors lag by more than four messages tryEmit returns false and drops the new one.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    // Emits Dialogue Notices for critical system conditions (Maintenance Lock, Banning)
    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    /**
     * Both loads launch independent coroutines, so history and deleted items fill in concurrently
     * and in no fixed order.
     */
    init {
        loadCommitHistory()
        loadRecentlyDeleted()
    }

    /**
     * Clearing to null hides the notice; handleVaultError sets a new one on the next critical
     * error.
     */
    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    /**
     * Standard error intercept helper.
     * Checks if the error is a critical lockout state (Maintenance or Banned)
     * and promotes it into a dialogue notice instead of a transient message.
     */
    private fun handleVaultError(error: VaultError) {
        // Only maintenance and suspension errors become a notice, and a later critical error
        // replaces any notice still shown.
        val isCritical = error is VaultError.MaintenanceActive || error is VaultError.AccountSuspended
        if (isCritical) {
            // Refresh the policy snapshot in the background
            viewModelScope.launch {
                // Any exception from the policy refresh is caught and ignored here, so it never
                // reaches the user as a second error.
                runCatching { repository.syncFirebasePolicy() }
            }
            _dialogueNotice.value = VaultDialogueNotice(
                title = if (error is VaultError.AccountSuspended) "Access Suspended" else "Acme Sync Maintenance",
                message = error.userMessage,
                isMaintenance = error is VaultError.MaintenanceActive,
                isError = error is VaultError.AccountSuspended
            )
        } else {
            // All other errors go out as their userMessage text.
            _messages.tryEmit(error.userMessage)
        }
    }

    /**
     * isSyncing covers only the sync call itself; the reloads on success run in their own
     * coroutines and may finish after the flag is already reset.
     */
    fun triggerManualSync() {
        viewModelScope.launch {
            _isSyncing.value = true
            val result = repository.syncRepository()
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Synced successfully")
                    loadCommitHistory()
                    loadRecentlyDeleted()
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
            _isSyncing.value = false
        }
    }

    fun retryPending() {
        viewModelScope.launch {
            _isSyncing.value = true
            // retryPendingOperations yields a count rather than a VaultResult, so the outcome is
            // reported as that number, for example "Retried pending operations (3 succeeded)".
            val successCount = repository.retryPendingOperations()
            _messages.tryEmit("Retried pending operations ($successCount succeeded)")
            _isSyncing.value = false
        }
    }

    /**
     * No local state is changed here; pendingOps shows only what the repository stream emits.
     */
    fun dismissPending(id: String) {
        viewModelScope.launch {
            repository.dismissPendingOp(id)
        }
    }

    fun loadCommitHistory() {
        viewModelScope.launch {
            val result = repository.getCommitHistory()
            // On error the previous list is kept and nothing is shown to the user.
            if (result is VaultResult.Success) {
                _commits.value = result.data
            }
        }
    }

    fun loadRecentlyDeleted() {
        viewModelScope.launch {
            // The loading flag is cleared whether or not the fetch succeeded, and a failure keeps
            // the old list.
            _isLoadingDeleted.value = true
            val result = repository.getRecentlyDeletedItems()
            if (result is VaultResult.Success) {
                _deletedItems.value = result.data
            }
            _isLoadingDeleted.value = false
        }
    }

    fun restoreDeletedItem(item: DeletedFileRecoveryItem) {
        viewModelScope.launch {
            _isSyncing.value = true
            // Restores the file at its path from the commit recorded in the recovery item.
            val result = repository.restoreFileFromCommit(item.path, item.restoreFromCommitSha)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Restored '${item.fileName}' to vault")
                    // Remove restored item from deleted list immediately
                    _deletedItems.update { list -> list.filter { it.path != item.path } }
                    // Reload commit log so restored version is visible
                    loadCommitHistory()
                }
                is VaultResult.Error -> {
                    // Restore errors take the same route as sync errors, so a maintenance error
                    // here also opens the dialogue notice.
                    handleVaultError(result.error)
                }
            }
            _isSyncing.value = false
        }
    }
}
