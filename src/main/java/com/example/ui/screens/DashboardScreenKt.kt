/*
 * Builds the main file-browser screen for the vault and connects it to FileManagerViewModel. The
 * screen collects the view model's state flows and works out which actions are allowed from the
 * policy snapshot, then passes values and callbacks down to DashboardContent. Dialogs live in
 * local remembered state: a null target, an empty list or a false flag means hidden, and each
 * dialog resets its own state when dismissed or confirmed. The file pickers return results through
 * activity-result launchers, and a target stored before launch tells each result handler which
 * vault item the picked URI belongs to. Composing the dialogs after the content draws them above
 * it.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultItem
import com.example.ui.components.CreateFolderDialog
import com.example.ui.components.CreateTextFileDialog
import com.example.ui.components.DeleteConfirmDialog
import com.example.ui.components.FileHistorySheet
import com.example.ui.components.FileInfoDialog
import com.example.ui.components.FlowerEmojiIcon
import com.example.ui.components.PremiumDialogSurface
import com.example.ui.components.RenameItemDialog
import com.example.ui.components.VaultAtmosphereBackground
import com.example.ui.components.VaultDialogueNoticeDialog
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.brightRuby
import com.example.ui.theme.localVaultColors
import com.example.ui.viewmodel.FileManagerViewModel
import kotlin.math.roundToInt

/**
 * Dashboard screen: collects the view-model state, sets up the file pickers and shows the
 * dashboard content together with its dialogs.
 */
@Composable
fun DashboardScreen(
    viewModel: FileManagerViewModel,
    onOpenFile: (VaultItem) -> Unit,
    onReviewAnnouncements: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so updates stop while
    // the screen is in the background and resume with the latest value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val repoConfig by viewModel.repoConfig.collectAsStateWithLifecycle()
    val policySnapshot by viewModel.policySnapshot.collectAsStateWithLifecycle()
    val displayedItems by viewModel.displayedItems.collectAsStateWithLifecycle()
    val recentFiles by viewModel.recentFiles.collectAsStateWithLifecycle()
    val recentlyOpenedFiles by viewModel.recentlyOpenedFiles.collectAsStateWithLifecycle()
    val quickFolders by viewModel.quickFolders.collectAsStateWithLifecycle()
    val viewMode by viewModel.viewMode.collectAsStateWithLifecycle()
    val sortOption by viewModel.sortOption.collectAsStateWithLifecycle()
    val storageStats by viewModel.storageStats.collectAsStateWithLifecycle()
    val lastSyncedAt by viewModel.lastSyncedAt.collectAsStateWithLifecycle()
    val dialogueNotice by viewModel.dialogueNotice.collectAsStateWithLifecycle()
    // Read-only maintenance blocks every change to the vault.
    val isMutateBlocked =
        policySnapshot.maintenance.enabled && policySnapshot.maintenance.allowReadOnly
    // Blocking needs both flags. Maintenance enabled with allowReadOnly false leaves canMutate
    // true here.
    val canMutate = !isMutateBlocked
    // Upload actions need mutation to be allowed and uploads turned on by policy.
    val canUpload = canMutate && policySnapshot.features.uploadsEnabled
    // Creating a text file also needs uploadsEnabled, because the text editor flag alone is not
    // enough. With textEditorEnabled true but uploadsEnabled false, canCreateText is false.
    val canCreateText = canMutate &&
        policySnapshot.features.textEditorEnabled &&
        policySnapshot.features.uploadsEnabled

    // Remembered so one host outlives recompositions and the LaunchedEffect below always posts to
    // the same host.
    val snackbarHostState = remember { SnackbarHostState() }
    // The Unit key starts the collector once and cancels it only when the screen leaves
    // composition. showSnackbar suspends until the current snackbar is dismissed, so messages
    // appear one at a time in the order they arrive.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message: String ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Plain UI state for the floating action menu that the view model does not track. It is reset
    // by back presses and changed through onFabExpandedChange.
    var fabExpanded by remember { mutableStateOf(false) }

    // Back is intercepted only when there is something to undo. At the root, with no selection and
    // the menu closed, the system handles back as usual.
    BackHandler(enabled = fabExpanded || uiState.currentPath.isNotEmpty() || uiState.isSelectionMode) {
        // The order of cases sets the priority. With the menu open in selection mode inside a
        // subfolder, the first press closes the menu, the second clears the selection and the
        // third goes up one folder.
        when {
            fabExpanded -> fabExpanded = false
            uiState.isSelectionMode -> viewModel.clearSelection()
            else -> viewModel.goUp()
        }
    }

    // Local flags and targets for each dialog and picker. Saved instance state does not keep them,
    // so they reset if the composable is recreated.
    var showStorageLimits by remember { mutableStateOf(false) }
    var showCreateFolder by remember { mutableStateOf(false) }
    var showCreateFile by remember { mutableStateOf(false) }
    // Rename and replace clear each other when set, so at most one of them is active at a time.
    var renameTarget by remember { mutableStateOf<VaultItem?>(null) }
    // A list lets one confirmation dialog serve both the bulk delete of the current selection and
    // a single item's delete.
    var deleteTargets by remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    var infoTarget by remember { mutableStateOf<VaultItem?>(null) }
    // Holds the item whose contents a picked document will replace while the picker runs. The
    // replace launcher's callback reads it and then clears it.
    var replaceTarget by remember { mutableStateOf<VaultItem?>(null) }
    // Holds the item being exported while the system create-document screen is open. It is cleared
    // in the callback whether or not a URI came back.
    var downloadSafTarget by remember { mutableStateOf<VaultItem?>(null) }
    var showSortMenu by remember { mutableStateOf(false) }

    // OpenDocument returns null when the user cancels, and that case starts no upload.
    val singleUploadLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            viewModel.uploadFiles(listOf(uri))
        }
    }

    // OpenMultipleDocuments returns an empty list on cancel, so uploadFiles runs only when at
    // least one document was picked.
    val multiUploadLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.uploadFiles(uris)
        }
    }

    // The target is copied to a local first, so the null check and the call use the same value.
    // replaceTarget is then cleared after a success or a cancel alike.
    val replaceFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        val target = replaceTarget
        if (uri != null && target != null) {
            viewModel.replaceFile(target, uri)
        }
        replaceTarget = null
    }

    val safDownloadLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val target = downloadSafTarget
        if (uri != null && target != null) {
            viewModel.downloadToUri(target, uri)
        }
        downloadSafTarget = null
    }

    // The vault colors are read here, outside the background lambda, and passed down explicitly.
    val vaultColors = localVaultColors.current
    VaultAtmosphereBackground(modifier = modifier) {
        // Most callbacks forward straight to the view model. The ones that also need local dialog
        // or picker state are written as lambdas here.
        DashboardContent(
            vaultColors = vaultColors,
            uiState = uiState,
            displayedItems = displayedItems,
            recentFiles = recentFiles,
            recentlyOpenedFiles = recentlyOpenedFiles,
            quickFolders = quickFolders,
            viewMode = viewMode,
            sortOption = sortOption,
            showSortMenu = showSortMenu,
            onSortMenuDismiss = { showSortMenu = false },
            snackbarHostState = snackbarHostState,
            storageStats = storageStats,
            lastSyncedAt = lastSyncedAt,
            policySnapshot = policySnapshot,
            canMutate = canMutate,
            canUpload = canUpload,
            canCreateText = canCreateText,
            fabExpanded = fabExpanded,
            onFabExpandedChange = { fabExpanded = it },
            onNavigate = viewModel::navigateTo,
            onSelectRoot = viewModel::navigateToDestination,
            onToggleSelection = viewModel::toggleSelection,
            onOpenFilter = viewModel::openFilter,
            onGoUp = viewModel::goUp,
            onSearchQueryChange = viewModel::updateSearchQuery,
            onCycleViewMode = viewModel::cycleViewMode,
            onToggleSort = { showSortMenu = !showSortMenu },
            onSetSortOption = { option ->
                viewModel.setSortOption(option)
                showSortMenu = false
            },
            onClearSelection = viewModel::clearSelection,
            onSelectAllFiltered = viewModel::selectAllFiltered,
            onDownloadSelected = viewModel::downloadSelected,
            onDownloadSelectedAsZip = viewModel::downloadSelectedAsZip,
            onShareViaGitHub = viewModel::shareSelectedViaGitHubLinks,
            onCopyGitHubPath = {
                copyGitHubPath(context = viewModel.getApplication(), item = it, repoConfig = repoConfig)
            },
            onDeleteSelected = { deleteTargets = viewModel.selectedItems },
            onDownloadItem = { viewModel.download(it) },
            onLaunchSafDownload = { item ->
                downloadSafTarget = item
                safDownloadLauncher.launch(item.name)
            },
            onShareItem = { viewModel.shareViaGithub(it) },
            onCopyItemGitHubPath = { item ->
                copyGitHubPath(context = viewModel.getApplication(), item = item, repoConfig = repoConfig)
            },
            onRecentFileSelect = { file ->
                viewModel.openFile(file)
                onOpenFile(file)
            },
            onQuickFolderOpen = { path ->
                viewModel.navigateTo(path)
            },
            onItemClick = viewModel::openItem,
            onItemLongClick = viewModel::beginSelection,
            onRename = { item ->
                renameTarget = item
                replaceTarget = null
            },
            onDelete = { deleteTargets = listOf(it) },
            onInfo = { infoTarget = it },
            onReplace = { item ->
                if (item.isFile) {
                    // Only files can be replaced, and folders fall through with no effect.
                    // Clearing renameTarget keeps the rename dialog from showing while the picker
                    // is open. The MIME filter comes from the item's name through FileTypeUtils.
                    replaceTarget = item
                    renameTarget = null
                    replaceFileLauncher.launch(FileTypeUtils.buildOpenDocumentMimeTypes(item.name))
                }
            },
            onOpenImport = viewModel::openImportShare,
            onUploadSingle = {
                singleUploadLauncher.launch(arrayOf("*/*"))
            },
            onUploadMultiple = {
                multiUploadLauncher.launch(arrayOf("*/*"))
            },
            onCreateFolder = { showCreateFolder = true },
            onCreateFile = { showCreateFile = true },
            onClearError = viewModel::clearError,
            onReviewAnnouncements = onReviewAnnouncements,
            onShowStorageLimits = { showStorageLimits = true }
        )
    }

    // Confirming calls createFolder and hides the dialog in the same step. Feedback on success or
    // failure arrives later through the snackbar message flow.
    if (showCreateFolder) {
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name ->
                viewModel.createFolder(name)
                showCreateFolder = false
            }
        )
    }

    // Name and content go to the view model together. Any checks on the name or content happen
    // there or in the dialog.
    if (showCreateFile) {
        CreateTextFileDialog(
            onDismiss = { showCreateFile = false },
            onConfirm = { name, content ->
                viewModel.createTextFile(name, content)
                showCreateFile = false
            }
        )
    }

    // The item captured by let is the one renamed, even if renameTarget changes before confirm,
    // because the lambda closes over that value.
    renameTarget?.let { item ->
        RenameItemDialog(
            item = item,
            onDismiss = { renameTarget = null },
            onConfirm = { name ->
                viewModel.rename(item, name)
                renameTarget = null
            }
        )
    }

    // The whole list is passed to deleteSelected, so a single-item delete also goes through the
    // bulk delete path. Clearing the list hides the dialog.
    if (deleteTargets.isNotEmpty()) {
        DeleteConfirmDialog(
            targets = deleteTargets,
            onDismiss = { deleteTargets = emptyList() },
            onConfirm = {
                viewModel.deleteSelected(deleteTargets)
                deleteTargets = emptyList()
            }
        )
    }

    // The view model keeps one checksum result and the path it belongs to. takeIf hides the hash
    // and the progress flag when that path is another item's, so a stale checksum never appears
    // under the wrong file.
    infoTarget?.let { item ->
        FileInfoDialog(
            item = item,
            checksumSha256 = uiState.checksumSha256
                .takeIf { uiState.checksumTargetPath == item.path },
            isComputingChecksum = uiState.checksumTargetPath == item.path && uiState.isComputingChecksum,
            onComputeChecksum = { viewModel.computeChecksum(item) },
            onDismiss = {
                viewModel.clearChecksum()
                infoTarget = null
            }
        )
    }

    // Unlike the other dialogs, the history sheet is driven by view model state, so dismissDialog
    // and restore both go through the view model rather than local variables.
    uiState.historyTarget?.let { item ->
        FileHistorySheet(
            item = item,
            commits = uiState.historyCommits,
            isLoading = uiState.isHistoryLoading,
            onDismiss = viewModel::dismissHistory,
            onRestoreVersion = { sha -> viewModel.restoreVersion(item, sha) }
        )
    }

    // The text values are computed on each recomposition while the dialog is open, so they follow
    // live changes in the policy snapshot and storage stats.
    if (showStorageLimits) {
        val allowanceText = FileTypeUtils.formatBytes(policySnapshot.effectiveAllowanceBytes)
        val usedText = FileTypeUtils.formatBytes(storageStats.measuredBytes)
        // A positive per-file limit is shown as a formatted size. Zero or a negative value shows
        // the fixed fallback sentence instead of a size.
        val oversizeText = if (policySnapshot.features.maxSingleFileBytes > 0L) {
            FileTypeUtils.formatBytes(policySnapshot.features.maxSingleFileBytes)
        } else {
            "Follows your assigned allowance (no fixed 100 MB cap)"
        }
        // The shared dialog surface carries the accent color. Tapping outside or pressing back
        // calls onDismissRequest, which only clears the flag.
        PremiumDialogSurface(
            onDismissRequest = { showStorageLimits = false },
            accentColor = brightRuby
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.Md)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = AppSpacing.Xxs),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.Md)
                    ) {
                        // A 54 dp circle with a faint ruby fill and border frames the 28 dp icon,
                        // leaving 13 dp of margin on each side.
                        Box(
                            modifier = Modifier
                                .size(54.dp)
                                .clip(CircleShape)
                                .background(brightRuby.copy(alpha = 0.12f))
                                .border(
                                    BorderStroke(1.dp, brightRuby.copy(alpha = 0.24f)),
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            FlowerEmojiIcon(
                                emoji = "🚫",
                                modifier = Modifier.size(28.dp),
                                contentDescription = null,
                                tint = brightRuby
                            )
                        }
                        // Weight 1f lets the title column take the rest of the row after the fixed
                        // 54 dp icon, so long text wraps instead of pushing the icon off screen.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.Xxs)
                        ) {
                            Text(
                                "Storage Limits",
                                color = brightRuby,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Budget and file-size rules",
                                style = MaterialTheme.typography.titleMedium,
                                color = com.example.ui.theme.whiteSilver
                            )
                            Text(
                                "Uploads must stay within your assigned allowance, and editable text files stay in the optimum range for fast sync.",
                                color = com.example.ui.theme.silverShade,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // Equal weights split the row in half between the allowance card and the usage
                // card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)
                ) {
                    com.example.ui.components.BrandMetricCard(
                        modifier = Modifier.weight(1f),
                        label = "Allowance",
                        value = allowanceText,
                        supportingText = "Assigned budget",
                        emphasized = true
                    )
                    // The percentage is rounded to the nearest whole number, so 42.6 shows as "43%
                    // used" and 42.4 as "42% used".
                    com.example.ui.components.BrandMetricCard(
                        modifier = Modifier.weight(1f),
                        label = "Used",
                        value = usedText,
                        supportingText = "${policySnapshot.allowanceUsagePercent.roundToInt()}% used"
                    )
                }

                com.example.ui.components.PremiumPanel(
                    modifier = Modifier.fillMaxWidth(),
                    overlayColor = brightRuby.copy(alpha = 0.10f),
                    tonalElevation = 0.dp
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                        verticalAlignment = Alignment.Top
                    ) {
                        Icon(
                            Icons.Default.PhotoLibrary,
                            contentDescription = null,
                            tint = brightRuby,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.Xxs)
                        ) {
                            Text(
                                "Upload allowance",
                                color = com.example.ui.theme.lilac,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Uploads use your managed storage allowance. Large ZIPs and files must fit within your assigned budget.",
                                color = com.example.ui.theme.silverShade,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The badge shows the raw imagePreviewMaxDimension value followed by
                            // "px". A value of 0 would read "0 px preview cap".
                            com.example.ui.components.BrandBadge(
                                text = "${policySnapshot.features.imagePreviewMaxDimension} px preview cap",
                                accentColor = brightRuby
                            )
                        }
                    }
                }

                com.example.ui.components.PremiumPanel(
                    modifier = Modifier.fillMaxWidth(),
                    overlayColor = com.example.ui.theme.white.copy(alpha = 0.03f),
                    tonalElevation = 0.dp
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                        verticalAlignment = Alignment.Top
                    ) {
                        Icon(
                            Icons.Default.FileCopy,
                            contentDescription = null,
                            tint = com.example.ui.theme.sweetLilac,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.Xxs)
                        ) {
                            Text(
                                "Current limits",
                                color = com.example.ui.theme.sweetLilac,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // Shows either the formatted per-file limit or the fallback sentence
                            // chosen above.
                            Text(
                                oversizeText,
                                color = com.example.ui.theme.whiteSilver,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                "Editable text imports are larger when the allowance allows, so the app falls back to full download when inline fetch remains too slow.",
                                color = com.example.ui.theme.silverShade,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }

    // Composed last, after every other dialog, so a policy or announcement notice stays on top of
    // any dialog open at the same time.
    dialogueNotice?.let { notice ->
        VaultDialogueNoticeDialog(
            notice = notice,
            onDismiss = viewModel::dismissDialogueNotice
        )
    }
}
