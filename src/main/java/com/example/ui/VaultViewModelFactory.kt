/*
 * Builds every screen's ViewModel from one shared VaultRepository, so all ViewModels made through
 * this factory use the same repository instance. ViewModelProvider calls create with the requested
 * class; the when takes the first branch whose listed class is assignable to that class, and any
 * unlisted class throws IllegalArgumentException.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.repository.VaultRepository
import com.example.ui.viewmodel.ConnectViewModel
import com.example.ui.viewmodel.FileManagerViewModel
import com.example.ui.viewmodel.SettingsViewModel
import com.example.ui.viewmodel.SyncViewModel
import com.example.ui.viewmodel.TransferViewModel
import com.example.ui.viewmodel.ViewerViewModel

/**
 * ViewModel factory
 */
class VaultViewModelFactory(private val repository: VaultRepository) : ViewModelProvider.Factory {
    /**
     * Each cast follows an isAssignableFrom test on the requested class, which is why the
     * unchecked-cast warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass.isAssignableFrom(ConnectViewModel::class.java) -> ConnectViewModel(repository) as T
            modelClass.isAssignableFrom(FileManagerViewModel::class.java) -> FileManagerViewModel(repository) as T
            modelClass.isAssignableFrom(ViewerViewModel::class.java) -> ViewerViewModel(repository) as T
            modelClass.isAssignableFrom(TransferViewModel::class.java) -> TransferViewModel(repository) as T
            modelClass.isAssignableFrom(SyncViewModel::class.java) -> SyncViewModel(repository) as T
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(repository) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
