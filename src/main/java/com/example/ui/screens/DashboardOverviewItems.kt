/*
 * Builds the dashboard's overview and empty-vault items for both the list and grid layouts. Each
 * composable reads its State arguments during composition, so a change to UI state, storage stats,
 * sync time or quick folders recomposes the item that read it. A click either calls a
 * FileManagerViewModel method or sets a MutableState flag owned by the caller to open a dialog.
 * The confirm functions reset that flag or target first, then pass the captured input to the view
 * model.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.domain.model.FileFilter
import com.example.domain.model.RepoConfig
import com.example.domain.model.StorageStats
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultItem
import com.example.ui.components.DashboardOverviewSection
import com.example.ui.components.EmptyVaultState
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

// Item bodies for the overview and empty-vault sections in the list and grid,
// plus the callbacks that confirm create, rename and delete.

@Composable
internal fun SearchClearButton(viewModel: FileManagerViewModel, state: State<FileManagerUiState>) {
    // The button shows only while the query has at least one character, including whitespace.
    // Clicking it sets the query to "", which makes this test false and removes the button.
    if (state.value.searchQuery.isNotEmpty()) {
        IconButton(onClick = { viewModel.onSearchQueryChange("") }) {
            ComposableSingletonsDashboardScreen.clearSearchIcon()
        }
    }
}

/**
 * Splits StorageStats into separate counts and sizes for DashboardOverviewSection. Folder clicks
 * navigate by path, the favorites click switches the filter to FAVORITES, and the storage-limits
 * action only raises the caller's dialog flag.
 */
@Composable
internal fun DashboardOverviewItem(
    displayRecent: List<VaultItem>,
    hasRecentlyOpened: Boolean,
    viewModel: FileManagerViewModel,
    onOpenFile: (VaultItem) -> Unit,
    onReviewAnnouncements: () -> Unit,
    repoConfig: State<RepoConfig?>,
    policySnapshot: State<UserPolicySnapshot>,
    storageStats: State<StorageStats>,
    lastSyncedAt: State<Long?>,
    quickFolders: State<List<VaultItem>>,
    showStorageLimitsDialog: MutableState<Boolean>,
    item: LazyItemScope
) {
    DashboardOverviewSection(
        repoConfig = repoConfig.value,
        policySnapshot = policySnapshot.value,
        measuredBytes = storageStats.value.measuredBytes,
        repoSizeKb = storageStats.value.repoSizeKb,
        totalFiles = storageStats.value.totalFiles,
        totalFolders = storageStats.value.totalFolders,
        favoriteCount = storageStats.value.favoriteCount,
        lastSyncedAt = lastSyncedAt.value,
        quickFolders = quickFolders.value,
        recentFiles = displayRecent,
        showsOpenedFiles = hasRecentlyOpened,
        onItemClick = { viewModel.navigateTo(it.path) },
        onFileClick = onOpenFile,
        onFavoritesClick = { viewModel.onFilterSelected(FileFilter.FAVORITES) },
        onShowStorageLimits = { showStorageLimitsDialog.value = true },
        onReviewAnnouncements = onReviewAnnouncements
    )
}

/**
 * isFiltered is true when the query has non-blank text or a filter other than ALL is active. For
 * example, a query of "  " with ALL gives false, so the unfiltered empty state shows while
 * SearchClearButton still appears.
 */
@Composable
internal fun EmptyVaultItem(
    state: State<FileManagerUiState>,
    singleUploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showCreateFolder: MutableState<Boolean>,
    item: LazyItemScope
) {
    EmptyVaultState(
        isFiltered = state.value.searchQuery.isNotBlank() || state.value.activeFilter != FileFilter.ALL,
        onUploadClick = { singleUploadLauncher.launch(arrayOf("*/*")) },
        onCreateFolder = { showCreateFolder.value = true }
    )
}

/**
 * Wires the overview exactly like DashboardOverviewItem but takes a LazyGridItemScope, so a change
 * to the overview callbacks must be made in both.
 */
@Composable
internal fun GridOverviewItem(
    displayRecent: List<VaultItem>,
    hasRecentlyOpened: Boolean,
    viewModel: FileManagerViewModel,
    onOpenFile: (VaultItem) -> Unit,
    onReviewAnnouncements: () -> Unit,
    repoConfig: State<RepoConfig?>,
    policySnapshot: State<UserPolicySnapshot>,
    storageStats: State<StorageStats>,
    lastSyncedAt: State<Long?>,
    quickFolders: State<List<VaultItem>>,
    showStorageLimitsDialog: MutableState<Boolean>,
    item: LazyGridItemScope
) {
    DashboardOverviewSection(
        repoConfig = repoConfig.value,
        policySnapshot = policySnapshot.value,
        measuredBytes = storageStats.value.measuredBytes,
        repoSizeKb = storageStats.value.repoSizeKb,
        totalFiles = storageStats.value.totalFiles,
        totalFolders = storageStats.value.totalFolders,
        favoriteCount = storageStats.value.favoriteCount,
        lastSyncedAt = lastSyncedAt.value,
        quickFolders = quickFolders.value,
        recentFiles = displayRecent,
        showsOpenedFiles = hasRecentlyOpened,
        onItemClick = { viewModel.navigateTo(it.path) },
        onFileClick = onOpenFile,
        onFavoritesClick = { viewModel.onFilterSelected(FileFilter.FAVORITES) },
        onShowStorageLimits = { showStorageLimitsDialog.value = true },
        onReviewAnnouncements = onReviewAnnouncements
    )
}

/**
 * Grid counterpart of EmptyVaultItem, with the same isFiltered rule and actions.
 */
@Composable
internal fun GridEmptyVaultItem(
    state: State<FileManagerUiState>,
    singleUploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showCreateFolder: MutableState<Boolean>,
    item: LazyGridItemScope
) {
    EmptyVaultState(
        isFiltered = state.value.searchQuery.isNotBlank() || state.value.activeFilter != FileFilter.ALL,
        onUploadClick = { singleUploadLauncher.launch(arrayOf("*/*")) },
        onCreateFolder = { showCreateFolder.value = true }
    )
}

/**
 * Clears the folder-dialog flag, then passes the entered name unchanged to createFolder.
 */
internal fun confirmCreateFolder(
    viewModel: FileManagerViewModel,
    showCreateFolder: MutableState<Boolean>,
    name: String
) {
    showCreateFolder.value = false
    viewModel.createFolder(name)
}

/**
 * Follows the same order for text files: the flag is cleared before createTextFile gets the name
 * and content.
 */
internal fun confirmCreateFile(
    viewModel: FileManagerViewModel,
    showCreateFile: MutableState<Boolean>,
    name: String,
    content: String
) {
    showCreateFile.value = false
    viewModel.createTextFile(name, content)
}

/**
 * target arrives apart from renameTarget because renameTarget is set to null before renameItem
 * runs. The call then uses the item captured here.
 */
internal fun confirmRename(
    viewModel: FileManagerViewModel,
    target: VaultItem,
    renameTarget: MutableState<VaultItem?>,
    newName: String
) {
    renameTarget.value = null
    viewModel.renameItem(target, newName)
}

internal fun confirmDelete(
    viewModel: FileManagerViewModel,
    deleteTargets: MutableState<List<VaultItem>>
) {
    // The list is read before the state is reset, because clearing it first would give deleteItems
    // an empty list. If there are no targets, an empty list is passed through as is.
    val items = deleteTargets.value
    deleteTargets.value = emptyList()
    viewModel.deleteItems(items)
}
