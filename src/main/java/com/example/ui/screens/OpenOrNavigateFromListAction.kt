/*
 * Handles activation of an item shown in a list, choosing among toggling its selection, navigating
 * into it and opening it.
 */
package com.example.ui.screens

import androidx.compose.runtime.State

import com.example.domain.model.VaultItem
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

internal class OpenOrNavigateFromListAction(
    private val viewModel: FileManagerViewModel,
    private val item: VaultItem,
    private val onOpenFile: (VaultItem) -> Unit,
    private val uiState: State<FileManagerUiState>,
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        // Reads uiState when invoked, so the selection mode is the current one, not the one at
        // construction.
        val state = uiState.value
        // Selection mode wins over everything else; outside it, directories navigate by path and
        // all other items are passed to onOpenFile.
        when {
            state.isSelectionMode -> viewModel.toggleSelection(item.path)
            item.isDirectory -> viewModel.navigateTo(item.path)
            else -> onOpenFile(item)
        }
    }
}
