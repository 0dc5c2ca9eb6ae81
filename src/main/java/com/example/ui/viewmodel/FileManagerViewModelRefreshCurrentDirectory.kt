/*
 * Reloads the current directory's contents from the repository, and shows the loading state and
 * errors only when the refresh is not silent.
 */
package com.example.ui.viewmodel

import com.example.domain.model.VaultResult
import kotlinx.coroutines.flow.update

internal suspend fun FileManagerViewModel.refreshCurrentDirectoryBody(silent: Boolean) {
    if (!silent) {
        _uiState.update { it.copy(isLoading = true) }
    }
    
    val currentPath = _uiState.value.currentPath
    val res = repository.refreshDirectory(currentPath)
    
    // Cleared even on a silent refresh, so any loading state that another call started also ends
    // here.
    _uiState.update { it.copy(isLoading = false) }
    
    if (res is VaultResult.Error && !silent) {
        handleVaultError(res.error)
    }
}
