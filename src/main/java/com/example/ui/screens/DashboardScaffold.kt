/*
 * Wires the file-manager dashboard together from Compose state holders that the caller owns and
 * passes in. Small private accessors read or write the `.value` of `State` and `MutableState`, so
 * dialog flags and pending target items are not kept here. Back handling and the two
 * activity-result callbacks use those holders, and each callback clears its pending target before
 * it acts. `DashboardScaffold` passes the same holder objects to the top bar, the floating
 * action button and the body, so a value written by one part, such as `fabExpanded` or
 * `deleteTargets`, is the value the others read.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.domain.model.RepoConfig
import com.example.domain.model.SortOption
import com.example.domain.model.StorageStats
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultItem
import com.example.domain.model.ViewMode
import com.example.ui.theme.VaultExtendedColors
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

/**
 * All the getters below follow this pattern and only return `.value`. When a getter is called
 * during composition, that read subscribes the calling composable to later changes of the holder.
 */
internal fun getFileManagerState(state: State<FileManagerUiState>): FileManagerUiState = state.value

internal fun getRepoConfig(state: State<RepoConfig?>): RepoConfig? = state.value

internal fun getPolicySnapshot(state: State<UserPolicySnapshot>): UserPolicySnapshot = state.value

internal fun getItems(state: State<List<VaultItem>>): List<VaultItem> = state.value

internal fun getRecentFiles(state: State<List<VaultItem>>): List<VaultItem> = state.value

internal fun getRecentlyOpenedFiles(state: State<List<VaultItem>>): List<VaultItem> = state.value

internal fun getQuickFolders(state: State<List<VaultItem>>): List<VaultItem> = state.value

internal fun getViewMode(state: State<ViewMode>): ViewMode = state.value

internal fun getSortOption(state: State<SortOption>): SortOption = state.value

internal fun getStorageStats(state: State<StorageStats>): StorageStats = state.value

internal fun getLastSyncedAt(state: State<Long?>): Long? = state.value

internal fun getDialogueNotice(state: State<VaultDialogueNotice?>): VaultDialogueNotice? = state.value

/**
 * `fabExpanded` is a `MutableState` because more than one place writes it: the back handler
 * collapses it here, and the same holder is also passed to the floating action button and the
 * body.
 */
internal fun getFabExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setFabExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Back press collapses the FAB menu first, then leaves selection mode, otherwise goes up a folder.
internal fun onBackPressed(
    viewModel: FileManagerViewModel,
    fabExpanded: MutableState<Boolean>,
    state: State<FileManagerUiState>
) {
    // The branches are checked top-down and only the first true one runs. With the FAB menu open
    // and selection mode active, the first press only collapses the menu, the second clears the
    // selection, and a third navigates up.
    when {
        getFabExpanded(fabExpanded) -> setFabExpanded(fabExpanded, false)
        // Selection mode is read from the current UI state at the moment of the press, not from a
        // value captured earlier.
        getFileManagerState(state).isSelectionMode -> viewModel.clearSelection()
        else -> viewModel.navigateUp()
    }
}

internal fun getShowCreateFolder(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowCreateFolder(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getShowCreateFile(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowCreateFile(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getRenameTarget(state: MutableState<VaultItem?>): VaultItem? = state.value

internal fun setRenameTarget(state: MutableState<VaultItem?>, item: VaultItem?) { state.value = item }

/**
 * A list rather than a single item, so several selected items can be held as delete targets at
 * once. The same holder goes to both the top bar and the body.
 */
internal fun getDeleteTargets(state: MutableState<List<VaultItem>>): List<VaultItem> = state.value

internal fun setDeleteTargets(state: MutableState<List<VaultItem>>, list: List<VaultItem>) { state.value = list }

internal fun getInfoTarget(state: MutableState<VaultItem?>): VaultItem? = state.value

internal fun setInfoTarget(state: MutableState<VaultItem?>, item: VaultItem?) { state.value = item }

internal fun getReplaceTarget(state: MutableState<VaultItem?>): VaultItem? = state.value

internal fun setReplaceTarget(state: MutableState<VaultItem?>, item: VaultItem?) { state.value = item }

internal fun getDownloadSafTarget(state: MutableState<VaultItem?>): VaultItem? = state.value

internal fun setDownloadSafTarget(state: MutableState<VaultItem?>, item: VaultItem?) { state.value = item }

internal fun getShowSortMenu(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSortMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getShowStorageLimitsDialog(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowStorageLimitsDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Receives the URI from the replace-file picker result. The item being replaced is not in the
 * result; it comes from `replaceTarget`, which must be set before the launcher starts.
 */
internal fun onReplaceFileResult(
    viewModel: FileManagerViewModel,
    replaceTarget: MutableState<VaultItem?>,
    uri: Uri?
) {
    // The target is read into a local first, because the next line clears the holder and the local
    // copy is still needed for the call below.
    val target = getReplaceTarget(replaceTarget)
    // The holder is cleared on every result, including a null URI. For example, a cancelled pick
    // still leaves `replaceTarget` null, so a stale item cannot be replaced by a later, unrelated
    // result.
    setReplaceTarget(replaceTarget, null)
    // Both values must be present. A result with no pending target, or a pending target with no
    // URI, does nothing beyond the reset above.
    if (uri != null && target != null) {
        viewModel.replaceFile(target, uri)
    }
}

/**
 * Same flow as the replace callback: the item comes from `downloadSafTarget`, and the destination
 * URI comes from the picker result.
 */
internal fun onDownloadSafResult(
    viewModel: FileManagerViewModel,
    downloadSafTarget: MutableState<VaultItem?>,
    uri: Uri?
) {
    // The target is captured before the reset so it survives the clear on the next line.
    val target = getDownloadSafTarget(downloadSafTarget)
    // Cleared before the null check, so a cancelled or empty result still leaves no pending
    // download target.
    setDownloadSafTarget(downloadSafTarget, null)
    // The order of the two null checks does not change the outcome. `downloadItem` runs only when
    // both the target and the URI are present.
    if (target != null && uri != null) {
        viewModel.downloadItem(target, uri)
    }
}

// Lays out the dashboard scaffold: top bar, snackbar host, floating action button and body.
@Composable
fun BoxScope.DashboardScaffold(
    vaultColors: VaultExtendedColors,
    state: State<FileManagerUiState>,
    viewModel: FileManagerViewModel,
    items: State<List<VaultItem>>,
    deleteTargets: MutableState<List<VaultItem>>,
    repoConfig: State<RepoConfig?>,
    viewMode: State<ViewMode>,
    showSortMenu: MutableState<Boolean>,
    sortOption: State<SortOption>,
    snackbarHostState: SnackbarHostState,
    canMutate: Boolean,
    canUpload: Boolean,
    singleUploadLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    multiUploadLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    canCreateText: Boolean,
    fabExpanded: MutableState<Boolean>,
    showStorageLimitsDialog: MutableState<Boolean>,
    showCreateFolder: MutableState<Boolean>,
    showCreateFile: MutableState<Boolean>,
    onReviewAnnouncements: () -> Unit,
    policySnapshot: State<UserPolicySnapshot>,
    storageStats: State<StorageStats>,
    lastSyncedAt: State<Long?>,
    quickFolders: State<List<VaultItem>>,
    onOpenFile: (VaultItem) -> Unit,
    safDownloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    replaceFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    recentlyOpenedFiles: State<List<VaultItem>>,
    recentFiles: State<List<VaultItem>>,
    downloadSafTarget: MutableState<VaultItem?>,
    renameTarget: MutableState<VaultItem?>,
    replaceTarget: MutableState<VaultItem?>,
    infoTarget: MutableState<VaultItem?>
) {
    // The outer `Box` fills the space given by the enclosing `BoxScope` and aligns its child to
    // the top-start corner.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The container colour is transparent, so whatever is drawn behind the `Box` shows through
        // the scaffold. The `paddingValues` the scaffold supplies are passed to `DashboardScreenContent`
        // so the body can inset itself from the top bar and other scaffold slots. The top bar and
        // body receive the same `deleteTargets` holder, and the FAB and body receive the same
        // `fabExpanded`, `showCreateFolder` and `showStorageLimitsDialog` holders, so a change
        // made in one is what the other reads.
        Scaffold(
            topBar = {
                dashboardTopBar(
                    vaultColors = vaultColors,
                    state = state,
                    viewModel = viewModel,
                    items = items,
                    deleteTargets = deleteTargets,
                    repoConfig = repoConfig,
                    viewMode = viewMode,
                    showSortMenu = showSortMenu,
                    sortOption = sortOption
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                FabArea(
                    canMutate = canMutate,
                    canUpload = canUpload,
                    singleUploadLauncher = singleUploadLauncher,
                    multiUploadLauncher = multiUploadLauncher,
                    canCreateText = canCreateText,
                    viewModel = viewModel,
                    state = getFileManagerState(state),
                    fabExpanded = fabExpanded,
                    onFabExpanded = { setFabExpanded(fabExpanded, it) },
                    onShowStorageLimitsDialog = { setShowStorageLimitsDialog(showStorageLimitsDialog, it) },
                    onShowCreateFolder = { setShowCreateFolder(showCreateFolder, it) },
                    onShowCreateFile = { setShowCreateFile(showCreateFile, it) }
                )
            },
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground
        ) { paddingValues ->
            DashboardScreenContent(
                vaultColors = vaultColors,
                viewModel = viewModel,
                onReviewAnnouncements = onReviewAnnouncements,
                repoConfig = repoConfig,
                policySnapshot = policySnapshot,
                storageStats = storageStats,
                lastSyncedAt = lastSyncedAt,
                quickFolders = quickFolders,
                onOpenFile = onOpenFile,
                items = items,
                state = state,
                singleUploadLauncher = singleUploadLauncher,
                safDownloadLauncher = safDownloadLauncher,
                replaceFileLauncher = replaceFileLauncher,
                recentlyOpenedFiles = recentlyOpenedFiles,
                recentFiles = recentFiles,
                viewMode = viewMode,
                showStorageLimitsDialog = showStorageLimitsDialog,
                showCreateFolder = showCreateFolder,
                downloadSafTarget = downloadSafTarget,
                renameTarget = renameTarget,
                replaceTarget = replaceTarget,
                infoTarget = infoTarget,
                deleteTargets = deleteTargets,
                fabExpanded = fabExpanded,
                innerPadding = paddingValues
            )
        }
    }
}
