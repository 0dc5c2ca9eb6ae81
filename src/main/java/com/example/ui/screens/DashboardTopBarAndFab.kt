/*
 * Builds parts of a dashboard screen: a floating speed-dial menu for uploads and for creating
 * folders and text files, the top bar with the entries of its sort menu, and helpers that act on
 * the current multi-selection. The speed dial reads its open state from the caller's `fabExpanded` and changes
 * it only through `onFabExpanded`. Every dial action first closes the dial, then opens a file
 * picker or a dialog, or calls the view model. Click callbacks are wrapped in `remember`, so
 * recomposition reuses them until their keys change.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.model.SortOption
import com.example.domain.model.VaultItem
import com.example.domain.model.RepoConfig
import com.example.domain.model.ViewMode
import com.example.ui.components.AnimatedSyncSpinIcon
import com.example.ui.components.FabSpeedDialMenu
import com.example.ui.components.VaultBrandEmblem
import com.example.ui.theme.VaultExtendedColors
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.brightRuby
import com.example.ui.theme.statusWarningDark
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
internal fun FabArea(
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
    // When `canCreateText` is false, the storage-limits dialog is shown instead, as for uploads.
    val onCreateFile: () -> Unit = remember(canCreateText, viewModel) {
        {
            onFabExpanded(false)
            if (canCreateText) onShowCreateFile(true)
            else onShowStorageLimitsDialog(true)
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

/**
 * The selection bar while items are selected (clear, select all, favourite, copy, move, download,
 * delete); otherwise the brand row with sync, view mode and sort.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun dashboardTopBar(
    vaultColors: VaultExtendedColors,
    state: State<FileManagerUiState>,
    viewModel: FileManagerViewModel,
    items: State<List<VaultItem>>,
    deleteTargets: MutableState<List<VaultItem>>,
    repoConfig: State<RepoConfig?>,
    viewMode: State<ViewMode>,
    showSortMenu: MutableState<Boolean>,
    sortOption: State<SortOption>
) {
    val uiState = getFileManagerState(state)
    if (uiState.isSelectionMode) {
        val selectedItems = getItems(items).filter { it.path in uiState.selectedPaths }
        val allFavorited = selectedItems.isNotEmpty() && selectedItems.all { it.isFavorite }
        TopAppBar(
            title = { Text("${uiState.selectedPaths.size} selected") },
            navigationIcon = {
                IconButton(onClick = ClearSelectionAction(viewModel), content = ComposableSingletonsDashboardScreen.clearSelectionIcon)
            },
            actions = {
                IconButton(onClick = SelectAllVisibleAction(viewModel), content = ComposableSingletonsDashboardScreen.selectAllIcon)
                IconButton(onClick = { toggleFavoriteForSelection(viewModel, selectedItems, allFavorited) }) {
                    Icon(
                        Icons.Rounded.Star,
                        contentDescription = if (allFavorited) "Unpin selected" else "Pin selected",
                        tint = statusWarningDark
                    )
                }
                IconButton(onClick = { viewModel.stageForCopy(selectedItems) }, content = ComposableSingletonsDashboardScreen.copySelectedIcon)
                IconButton(onClick = { viewModel.stageForMove(selectedItems) }, content = ComposableSingletonsDashboardScreen.moveSelectedIcon)
                IconButton(onClick = { viewModel.bulkDownload(selectedItems) }, content = ComposableSingletonsDashboardScreen.downloadSelectedIcon)
                IconButton(
                    onClick = { requestDeleteOfSelection(selectedItems) { setDeleteTargets(deleteTargets, it) } },
                    content = ComposableSingletonsDashboardScreen.deleteSelectedIcon
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = vaultColors.glassElevated)
        )
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            VaultBrandEmblem(40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Surface(
                    shape = RoundedCornerShape(VaultRadii.pill),
                    color = brightRuby.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, brightRuby.copy(alpha = 0.4f)),
                    content = ComposableSingletonsDashboardScreen.brandBadgeText
                )
                getRepoConfig(repoConfig)?.let { config ->
                    Text(
                        "${config.fullName} \u2022 ${config.defaultBranch}",
                        color = MaterialTheme.colorScheme.primary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            IconButton(onClick = viewModel::syncRepository, modifier = Modifier.testTag("sync_now_button")) {
                AnimatedSyncSpinIcon(uiState.isRefreshing, Icons.Rounded.Refresh, "Refresh and sync")
            }
            IconButton(onClick = ToggleViewModeAction(viewModel), modifier = Modifier.testTag("toggle_view_mode_button")) {
                Icon(
                    if (getViewMode(viewMode) == ViewMode.LIST) Icons.Rounded.GridView else Icons.AutoMirrored.Rounded.ViewList,
                    contentDescription = "Switch list or grid view",
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
            Box {
                IconButton(onClick = { setShowSortMenu(showSortMenu, true) }, content = ComposableSingletonsDashboardScreen.sortIcon)
                DropdownMenu(
                    expanded = getShowSortMenu(showSortMenu),
                    onDismissRequest = { setShowSortMenu(showSortMenu, false) },
                    containerColor = vaultColors.glassElevated
                ) {
                    SortMenuItems(viewModel, sortOption) { setShowSortMenu(showSortMenu, it) }
                }
            }
        }
    }
}
