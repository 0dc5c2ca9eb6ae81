/*
 * Backs a settings screen by turning repository flows into StateFlows and holding its own state
 * for local storage sizes, a busy flag, one-shot messages and a dialogue notice. Each user action
 * launches a coroutine in viewModelScope that calls a suspending repository method. Around the
 * calls where the UI should show progress, isWorking is set to true before the call and false
 * after it. Outcomes are reported through messages, or through dialogueNotice for errors that need
 * a blocking dialogue. Caller callbacks run only after the repository call has returned.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.DownloadStorageStatus
import com.example.data.repository.VaultRepository
import com.example.domain.model.RepoConfig
import com.example.domain.model.StorageStats
import com.example.domain.model.ThemeMode
import com.example.domain.model.UserPolicySnapshot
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val repository: VaultRepository) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart it. Collectors see
     * null until the repository first emits.
     */
    val repoConfig: StateFlow<RepoConfig?> = repository.repoConfig
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val policySnapshot: StateFlow<UserPolicySnapshot> = repository.policySnapshot
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserPolicySnapshot())

    val themeMode: StateFlow<ThemeMode> = repository.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)

    val reduceAnimations: StateFlow<Boolean> = repository.reduceAnimations
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * 0L is only the placeholder shown before the repository emits.
     */
    val lastSyncedAt: StateFlow<Long?> = repository.lastSyncedAt
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    // Repository size comes from the repo config rather than the local stats
    val storageStats: StateFlow<StorageStats> = combine(
        repository.storageStats,
        repository.repoConfig
    ) { stats, config ->
        stats.copy(repoSizeKb = config?.repoSizeKb ?: 0L)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StorageStats())

    // Local storage sizes
    private val _cacheSizeBytes = MutableStateFlow(0L)
    /**
     * Both size flows stay at 0 until the first refreshCacheSizes coroutine finishes, so the UI
     * shows zero at first.
     */
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes.asStateFlow()

    private val _downloadsSizeBytes = MutableStateFlow(0L)
    val downloadsSizeBytes: StateFlow<Long> = _downloadsSizeBytes.asStateFlow()

    // Operation loading status
    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    /**
     * The buffer of four lets tryEmit queue up to four messages for a slow collector without
     * suspending; a further tryEmit returns false and that message is lost. With no collector,
     * messages are dropped because nothing is replayed.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Unlike messages, a notice stays in state until dismissDialogueNotice clears it, so a new
     * collector still sees it.
     */
    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    /**
     * Read from the repository on every access rather than exposed as a flow, so the UI is not
     * told when it changes.
     */
    val downloadStorageStatus: DownloadStorageStatus
        get() = repository.downloadStorageStatus

    init {
        // Loads the sizes once at construction without the UI asking.
        refreshCacheSizes()
    }

    /**
     * The two reads run one after the other in one coroutine. Repeated calls start independent
     * coroutines, and whichever finishes last sets the values.
     */
    fun refreshCacheSizes() {
        viewModelScope.launch {
            _cacheSizeBytes.value = repository.getCacheSizeBytes()
            _downloadsSizeBytes.value = repository.getDownloadsSizeBytes()
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            repository.setThemeMode(mode)
        }
    }

    fun setReduceAnimations(reduce: Boolean) {
        viewModelScope.launch {
            repository.setReduceAnimations(reduce)
        }
    }

    /**
     * Emits the returned snapshot's syncStatusMessage directly, with no success or error branch.
     */
    fun syncFirebasePolicy() {
        viewModelScope.launch {
            _isWorking.value = true
            _messages.tryEmit(repository.syncFirebasePolicy().syncStatusMessage)
            _isWorking.value = false
        }
    }

    /**
     * Runs the same sync without the busy flag or a message. runCatching discards both the result
     * and any exception.
     */
    fun syncFirebasePolicySilent() {
        viewModelScope.launch {
            runCatching {
                repository.syncFirebasePolicy()
            }
        }
    }

    /**
     * onSuccess runs only on Success, after the message is emitted and before isWorking is
     * cleared.
     */
    fun updateFirebaseSettings(databaseUrl: String, authBridgeUrl: String, webApiKey: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isWorking.value = true
            when (val res = repository.updateFirebaseSettings(databaseUrl, authBridgeUrl, webApiKey)) {
                is VaultResult.Success -> {
                    _messages.tryEmit(res.data.syncStatusMessage)
                    onSuccess()
                }
                is VaultResult.Error -> _messages.tryEmit(res.error.userMessage)
            }
            _isWorking.value = false
        }
    }

    /**
     * On success it emits fixed text instead of a repository message, then calls onSuccess.
     */
    fun updateAccessToken(newToken: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isWorking.value = true
            when (val res = repository.updateToken(newToken)) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Access token updated and verified")
                    onSuccess()
                }
                is VaultResult.Error -> _messages.tryEmit(res.error.userMessage)
            }
            _isWorking.value = false
        }
    }

    fun testAndSyncConnection() {
        viewModelScope.launch {
            _isWorking.value = true
            when (val res = repository.syncRepository()) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Connection verified and synced successfully")
                }
                is VaultResult.Error -> {
                    val error = res.error
                    // Maintenance and suspension errors raise a dialogue instead of a transient
                    // message. For example, AccountSuspended gives the title "Access Suspended"
                    // with isError true and isMaintenance false.
                    if (error is VaultError.MaintenanceActive ||
                        error is VaultError.AccountSuspended) {
                        _dialogueNotice.value = VaultDialogueNotice(
                            title = if (error is VaultError.AccountSuspended) "Access Suspended" else "Northwind Vault Maintenance",
                            message = error.userMessage,
                            isMaintenance = error is VaultError.MaintenanceActive,
                            isError = error is VaultError.AccountSuspended
                        )
                    } else {
                        _messages.tryEmit(error.userMessage)
                    }
                }
            }
            _isWorking.value = false
        }
    }

    fun clearPreviewCache() {
        viewModelScope.launch {
            repository.clearPreviewCache()
            // refreshCacheSizes starts a separate coroutine, so the message below can be emitted
            // before the new sizes arrive.
            refreshCacheSizes()
            _messages.tryEmit("Local preview cache cleared")
        }
    }

    fun clearDownloads() {
        viewModelScope.launch {
            repository.clearDownloads()
            refreshCacheSizes()
            _messages.tryEmit("Downloaded local files cleared")
        }
    }

    /**
     * onDisconnected runs only after the repository call returns and isWorking has been reset.
     */
    fun disconnectRepository(onDisconnected: () -> Unit) {
        viewModelScope.launch {
            _isWorking.value = true
            repository.disconnectRepository()
            _isWorking.value = false
            onDisconnected()
        }
    }
}
