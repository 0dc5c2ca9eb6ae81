/*
 * Builds parts of a dashboard screen: a floating speed-dial menu for uploads and for creating
 * folders and text files, the entries of a sort menu, and helpers that act on the current
 * multi-selection. The speed dial reads its open state from the caller's `fabExpanded` and changes
 * it only through `onFabExpanded`. Every dial action first closes the dial, then opens a file
 * picker or a dialog, or calls the view model. Click callbacks are wrapped in `remember`, so
 * recomposition reuses them until their keys change.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.example.domain.model.SortOption
import com.example.domain.model.VaultItem
import com.example.ui.components.FabSpeedDialMenu
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

// Favorites every selected item, or unfavorites them all when all of them already are.
private fun toggleFavoriteForSelection(
    viewModel: FileManagerViewModel,
    selectedItems: List<VaultItem>,
    allFavorited: Boolean
) {
    // For example, if all three selected items are already favorites, `allFavorited` is true and
    // false is passed, so all three are unfavorited. If any one is not a favorite, true is passed
    // and all become favorites.
    viewModel.bulkSetFavorite(selectedItems, !allFavorited)
}

// Makes the selected items the targets of the delete confirmation.
private fun requestDeleteOfSelection(
    selectedItems: List<VaultItem>,
    onDeleteTargets: (List<VaultItem>) -> Unit
) {
    onDeleteTargets(selectedItems)
}

@Composable
private fun FabArea(
    canMutate: Boolean,
    canUpload: Boolean,
    singleUploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    multiUploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    canCreateText: Boolean,
    viewModel: FileManagerViewModel,
    state: FileManagerUiState,
    fabExpanded: MutableState<Boolean>, onFabExpanded: (Boolean) -> Unit,
    onShowStorageLimitsDialog: (Boolean) -> Unit,
    onShowCreateFolder: (Boolean) -> Unit,
    onShowCreateFile: (Boolean) -> Unit
) {
    // The speed dial is hidden while selecting items or when the vault is read-only.
    if (state.isSelectionMode || !canMutate) return
    // Reads `fabExpanded.value` at click time rather than when the lambda is built, so each tap
    // flips whatever the dial's current state is.
    val onToggle = remember { { onFabExpanded(!fabExpanded.value) } }
    val onSingleUpload = remember(canUpload, singleUploadLauncher) {
        {
            onFabExpanded(false)
            if (canUpload) singleUploadLauncher.launch(arrayOf("*/*"))
            else onShowStorageLimitsDialog(true)
        }
    }
    val onMultiUpload = remember(canUpload, multiUploadLauncher) {
        {
            onFabExpanded(false)
            if (canUpload) multiUploadLauncher.launch(arrayOf("*/*"))
            else onShowStorageLimitsDialog(true)
        }
    }
    val onCreateFolder = remember {
        {
            onFabExpanded(false)
            onShowCreateFolder(true)
        }
    }
    // When `canCreateText` is false, no dialog is shown: the view model is asked directly for an
    // empty `note.txt`.
    val onCreateFile: () -> Unit = remember(canCreateText, viewModel) {
        {
            onFabExpanded(false)
            if (canCreateText) onShowCreateFile(true)
            else viewModel.createTextFile("note.txt", "")
        }
    }
    FabSpeedDialMenu(
        expanded = fabExpanded.value,
        onToggle = onToggle,
        onSingleUpload = onSingleUpload,
        onMultiUpload = onMultiUpload,
        onCreateFolder = onCreateFolder,
        onCreateFile = onCreateFile
    )
}

@Composable
private fun ColumnScope.SortMenuItems(
    viewModel: FileManagerViewModel,
    sortOption: State<SortOption>,
    onShowSortMenu: (Boolean) -> Unit
) {
    // One entry per sort option; the active one is shown bold in the primary color.
    SortOption.entries.forEach { opt ->
        val onClick = remember(viewModel, opt) {
            { viewModel.setSortOption(opt); onShowSortMenu(false) }
        }
        // Clicking an entry stores that option in the view model, then closes the menu through
        // `onShowSortMenu(false)`.
        DropdownMenuItem(
            text = {
                val isSelected = opt == sortOption.value
                Text(
                    text = opt.label,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = onClick
        )
    }
}
