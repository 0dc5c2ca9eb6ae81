/*
 * Handles activation of one item, choosing among toggling its selection, navigating into it and
 * opening it as a file.
 */
package com.example.ui.screens

import androidx.compose.runtime.State

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

internal class OpenOrNavigateAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
    private val onOpenFile: (VaultItem) -> Unit,
    private val uiState: State<FileManagerUiState>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        // Reads uiState when invoked, not when constructed, so a callback built earlier still sees
        // the current selection mode.
        val state = uiState.value
        // Selection mode takes priority, so even a directory only toggles its selection there;
        // otherwise directories navigate and files go to onOpenFile.
        when {
            state.isSelectionMode -> viewModel.toggleSelection(item.path)
            item.isDirectory -> viewModel.navigateTo(item.path)
            else -> onOpenFile(item)
        }
    }
}
