/*
 * Exposes the repository's transfer queue to a screen and runs retry, cancel and clear actions as
 * repository calls in viewModelScope. The transfer list and active count are StateFlows that keep
 * collecting upstream for five seconds after the last subscriber leaves, so a brief unsubscribe
 * does not restart the repository flows. Results reach the UI two ways: short text on messages,
 * and a notice on dialogueNotice that stays until dismissDialogueNotice clears it.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.DownloadStorageStatus
import com.example.data.local.TransferTaskEntity
import com.example.data.repository.VaultRepository
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TransferViewModel(
    private val repository: VaultRepository
) : ViewModel() {

    /**
     * Reads as an empty list until the repository first emits.
     */
    val transfers: StateFlow<List<TransferTaskEntity>> = repository.transfers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val activeTransferCount: StateFlow<Int> = repository.activeTransferCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Four extra buffer slots let tryEmit succeed without suspending; with no subscriber, emitted
     * messages are not kept.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    /**
     * Fetched from the repository on each access, not observed, so callers see no change
     * notifications.
     */
    val downloadStorageStatus: DownloadStorageStatus get() = repository.downloadStorageStatus

    fun retry(taskId: String) {
        viewModelScope.launch {
            // Only error results are inspected; any other result is reported as queued.
            when (val result = repository.retryTransfer(taskId)) {
                is VaultResult.Error -> {
                    when (val err = result.error) {
                        is VaultError.MaintenanceActive, is VaultError.AccountSuspended -> {
                            // A failed policy sync is swallowed so the notice is still shown.
                            runCatching { repository.syncFirebasePolicy() }
                            // Suspension gets the suspension title and the error flag, maintenance
                            // the maintenance title and flag, never both.
                            _dialogueNotice.value = VaultDialogueNotice(
                                title = if (err is VaultError.AccountSuspended) {
                                    "Access Suspended"
                                } else {
                                    "NIMBUS VAULT Maintenance"
                                },
                                message = err.userMessage,
                                isMaintenance = err is VaultError.MaintenanceActive,
                                isError = err is VaultError.AccountSuspended
                            )
                        }
                        else -> _messages.tryEmit(err.userMessage)
                    }
                }
                else -> _messages.tryEmit("Transfer queued for retry")
            }
        }
    }

    fun retryAllFailed() {
        viewModelScope.launch {
            val count = repository.retryAllFailedTransfers()
            // Nothing is announced when no failed transfers were re-queued.
            if (count > 0) _messages.tryEmit("Re-queued $count transfer(s)")
        }
    }

    /**
     * Fire-and-forget: the outcome is not reported to the UI.
     */
    fun cancel(taskId: String) {
        viewModelScope.launch { repository.cancelTransfer(taskId) }
    }

    /**
     * Fire-and-forget like cancel, with no message on success or failure.
     */
    fun clearFinished() {
        viewModelScope.launch { repository.clearFinishedTransfers() }
    }
}
