/*
 * Builds the main file-browser screen for the vault and connects it to FileManagerViewModel. The
 * screen collects the view model's state flows and works out which actions are allowed from the
 * policy snapshot, then passes the state holders down to DashboardScaffold. Dialogs live in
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
import com.example.ui.components.EmojiIcon
import com.example.ui.components.PremiumDialogSurface
import com.example.ui.components.PremiumGradientButton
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
    // The holders themselves go down to DashboardScaffold; the values read here come from
    // the same holders.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val repoConfig = viewModel.repoConfig.collectAsStateWithLifecycle()
    val policySnapshotHolder = viewModel.policySnapshot.collectAsStateWithLifecycle()
    val policySnapshot by policySnapshotHolder
    val displayedItems = viewModel.displayedItems.collectAsStateWithLifecycle()
    val recentFiles = viewModel.recentFiles.collectAsStateWithLifecycle()
    val recentlyOpenedFiles = viewModel.recentlyOpenedFiles.collectAsStateWithLifecycle()
    val quickFolders = viewModel.quickFolders.collectAsStateWithLifecycle()
    val viewMode = viewModel.viewMode.collectAsStateWithLifecycle()
    val sortOption = viewModel.sortOption.collectAsStateWithLifecycle()
    val storageStatsHolder = viewModel.storageStats.collectAsStateWithLifecycle()
    val storageStats by storageStatsHolder
    val lastSyncedAt = viewModel.lastSyncedAt.collectAsStateWithLifecycle()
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
        viewModel.messages.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // Plain UI state for the floating action menu that the view model does not track. It is reset
    // by back presses and changed through the speed dial's onFabExpanded.
    val fabExpanded = remember { mutableStateOf(false) }

    // Back is intercepted only when there is something to undo. At the root, with no selection and
    // the menu closed, the system handles back as usual.
    BackHandler(enabled = getFabExpanded(fabExpanded) || uiState.currentPath.isNotEmpty() || uiState.isSelectionMode) {
        // The order of cases sets the priority. With the menu open in selection mode inside a
        // subfolder, the first press closes the menu, the second clears the selection and the
        // third goes up one folder.
        onBackPressed(viewModel, fabExpanded, uiStateHolder)
    }

    // Local flags and targets for each dialog and picker. Saved instance state does not keep them,
    // so they reset if the composable is recreated.
    val showStorageLimits = remember { mutableStateOf(false) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val showCreateFile = remember { mutableStateOf(false) }
    val renameTarget = remember { mutableStateOf<VaultItem?>(null) }
    // A list lets one confirmation dialog serve both the bulk delete of the current selection and
    // a single item's delete.
    val deleteTargets = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    val infoTarget = remember { mutableStateOf<VaultItem?>(null) }
    // Holds the item whose contents a picked document will replace while the picker runs. The
    // replace launcher's callback reads it and then clears it.
    val replaceTarget = remember { mutableStateOf<VaultItem?>(null) }
    // Holds the item being exported while the system create-document screen is open. It is cleared
    // in the callback whether or not a URI came back.
    val downloadSafTarget = remember { mutableStateOf<VaultItem?>(null) }
    val showSortMenu = remember { mutableStateOf(false) }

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
        onReplaceFileResult(viewModel, replaceTarget, uri)
    }

    val safDownloadLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        onDownloadSafResult(viewModel, downloadSafTarget, uri)
    }

    // The vault colors are read here, outside the background lambda, and passed down explicitly.
    val vaultColors = localVaultColors.current
    VaultAtmosphereBackground(modifier = modifier) {
        // The same holders go to the top bar, the speed dial and the body, so a value one of
        // them writes is the value the others read.
        DashboardScaffold(
            vaultColors = vaultColors,
            state = uiStateHolder,
            viewModel = viewModel,
            items = displayedItems,
            deleteTargets = deleteTargets,
            repoConfig = repoConfig,
            viewMode = viewMode,
            showSortMenu = showSortMenu,
            sortOption = sortOption,
            snackbarHostState = snackbarHostState,
            canMutate = canMutate,
            canUpload = canUpload,
            singleUploadLauncher = singleUploadLauncher,
            multiUploadLauncher = multiUploadLauncher,
            canCreateText = canCreateText,
            fabExpanded = fabExpanded,
            showStorageLimitsDialog = showStorageLimits,
            showCreateFolder = showCreateFolder,
            showCreateFile = showCreateFile,
            onReviewAnnouncements = onReviewAnnouncements,
            policySnapshot = policySnapshotHolder,
            storageStats = storageStatsHolder,
            lastSyncedAt = lastSyncedAt,
            quickFolders = quickFolders,
            onOpenFile = onOpenFile,
            safDownloadLauncher = safDownloadLauncher,
            replaceFileLauncher = replaceFileLauncher,
            recentlyOpenedFiles = recentlyOpenedFiles,
            recentFiles = recentFiles,
            downloadSafTarget = downloadSafTarget,
            renameTarget = renameTarget,
            replaceTarget = replaceTarget,
            infoTarget = infoTarget
        )
    }

    // Confirming calls createFolder and hides the dialog in the same step. Feedback on success or
    // failure arrives later through the snackbar message flow.
    if (getShowCreateFolder(showCreateFolder)) {
        CreateFolderDialog(
            onDismiss = { setShowCreateFolder(showCreateFolder, false) },
            onCreate = { name -> confirmCreateFolder(viewModel, showCreateFolder, name) }
        )
    }

    // Name and content go to the view model together. Any checks on the name or content happen
    // there or in the dialog.
    if (getShowCreateFile(showCreateFile)) {
        CreateTextFileDialog(
            onDismiss = { setShowCreateFile(showCreateFile, false) },
            onCreate = { name, content -> confirmCreateFile(viewModel, showCreateFile, name, content) }
        )
    }

    // The item captured by let is the one renamed, even if renameTarget changes before confirm,
    // because the lambda closes over that value.
    getRenameTarget(renameTarget)?.let { item ->
        RenameItemDialog(
            item = item,
            onDismiss = { setRenameTarget(renameTarget, null) },
            onRename = { name -> confirmRename(viewModel, item, renameTarget, name) }
        )
    }

    // The whole list is passed to deleteItems, so a single-item delete also goes through the
    // bulk delete path. Clearing the list hides the dialog.
    if (getDeleteTargets(deleteTargets).isNotEmpty()) {
        DeleteConfirmDialog(
            items = getDeleteTargets(deleteTargets),
            onDismiss = { setDeleteTargets(deleteTargets, emptyList()) },
            onConfirm = { confirmDelete(viewModel, deleteTargets) }
        )
    }

    // The view model keeps one checksum result and the path it belongs to. takeIf hides the hash
    // and the progress flag when that path is another item's, so a stale checksum never appears
    // under the wrong file.
    getInfoTarget(infoTarget)?.let { item ->
        FileInfoDialog(
            item = item,
            sha256Hex = uiState.checksumSha256
                .takeIf { uiState.checksumTargetPath == item.path },
            isComputingChecksum = uiState.checksumTargetPath == item.path && uiState.isComputingChecksum,
            onComputeChecksum = { viewModel.computeChecksum(item) },
            onDismiss = {
                viewModel.clearChecksumState()
                setInfoTarget(infoTarget, null)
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
            onRestore = { sha -> viewModel.restoreVersion(item, sha) }
        )
    }

    // The text values are computed on each recomposition while the dialog is open, so they follow
    // live changes in the policy snapshot and storage stats.
    if (getShowStorageLimitsDialog(showStorageLimits)) {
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
            onDismissRequest = { setShowStorageLimitsDialog(showStorageLimits, false) },
            accentGlow = brightRuby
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
                            EmojiIcon(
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
                        supportingText = "${(storageStats.measuredBytes * 100.0 / policySnapshot.effectiveAllowanceBytes).roundToInt()}% used"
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
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Uploads use your managed storage allowance. Large ZIPs and files must fit within your assigned budget.",
                                color = com.example.ui.theme.silverShade,
                                style = MaterialTheme.typography.bodySmall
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
                            tint = MaterialTheme.colorScheme.tertiary,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.Xxs)
                        ) {
                            Text(
                                "Current limits",
                                color = MaterialTheme.colorScheme.tertiary,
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

                PremiumGradientButton(
                    onClick = { setShowStorageLimitsDialog(showStorageLimits, false) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsDashboardScreen.gotItLabel
                )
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
