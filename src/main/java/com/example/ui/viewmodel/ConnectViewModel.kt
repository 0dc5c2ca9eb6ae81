/*
 * Drives the connect screen. Text edits and the visibility toggle update a single ConnectUiState
 * flow, while connect() snapshots the username and token, passes them to
 * VaultRepository.connectWithUsername and mirrors its progress steps into currentStep. On success
 * the token is wiped and the caller's callback runs. On failure the error message lands in the
 * state, and maintenance or suspension errors also raise a separate dialogue notice that stays
 * until dismissed. Policy data from the repository is exposed alongside as a shared StateFlow.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.VaultRepository
import com.example.domain.model.ConnectionStep
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConnectViewModel(
    private val repository: VaultRepository,
) : ViewModel() {
    /**
     * Every field edit also clears errorMessage, so a stale error disappears as soon as the user
     * types.
     */
    private val _uiState = MutableStateFlow(ConnectUiState())
    val uiState: StateFlow<ConnectUiState> = _uiState.asStateFlow()

    /**
     * Starts with a default snapshot until the repository emits, and keeps collecting for 5
     * seconds after the last subscriber leaves.
     */
    val policySnapshot: StateFlow<UserPolicySnapshot> =
        repository.policySnapshot
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UserPolicySnapshot())

    /**
     * Kept apart from the form state, so clearing a field error does not dismiss the dialogue.
     */
    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    fun refreshGlobalPolicy() {
        // Any failure of the sync is caught and dropped, so it never reaches the form state.
        viewModelScope.launch { runCatching { repository.syncFirebasePolicy() } }
    }

    fun onUsernameChange(value: String) {
        _uiState.update { it.copy(username = value, errorMessage = null) }
    }

    fun onTokenChange(value: String) {
        _uiState.update { it.copy(token = value, errorMessage = null) }
    }

    fun toggleTokenVisibility() {
        _uiState.update { it.copy(showToken = !it.showToken) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun connect(onConnected: () -> Unit) {
        // The credentials sent are those present at tap time, so later edits do not change an
        // attempt already in flight.
        val snapshot = _uiState.value
        // A second tap during an attempt is ignored.
        if (snapshot.isConnecting) return
        viewModelScope.launch {
            // Shows a first step straight away, before the repository reports its own progress.
            _uiState.update { it.copy(isConnecting = true, errorMessage = null, currentStep = ConnectionStep.VALIDATING_INPUT) }
            val result =
                repository.connectWithUsername(
                    username = snapshot.username,
                    token = snapshot.token,
                ) { step ->
                    _uiState.update { it.copy(currentStep = step) }
                }
            when (result) {
                is VaultResult.Success -> {
                    // The token is blanked after success, so the form no longer holds it.
                    _uiState.update {
                        it.copy(
                            isConnecting = false,
                            token = "",
                            currentStep = null,
                            errorMessage = null,
                        )
                    }
                    onConnected()
                }
                is VaultResult.Error -> {
                    val err = result.error
                    // Only these two errors raise a dialogue; maintenance sets isMaintenance and
                    // suspension sets isError.
                    if (err is VaultError.MaintenanceActive || err is VaultError.AccountSuspended) {
                        _dialogueNotice.value =
                            VaultDialogueNotice(
                                title =
                                    if (err is VaultError.AccountSuspended) {
                                        "Account Suspended"
                                    } else {
                                        "TMH MOD CLOUD Maintenance"
                                    },
                                message = err.userMessage,
                                isMaintenance = err is VaultError.MaintenanceActive,
                                isError = err is VaultError.AccountSuspended,
                            )
                    }
                    // Every error, including the two that also raise a dialogue, ends the attempt
                    // and shows its message inline.
                    _uiState.update {
                        it.copy(
                            isConnecting = false,
                            currentStep = null,
                            errorMessage = err.userMessage,
                        )
                    }
                }
            }
        }
    }
}
