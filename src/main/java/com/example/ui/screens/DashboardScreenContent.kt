/*
 * Lays out the dashboard's main content area inside a padded box. A column stacks an optional
 * refresh bar, a clipboard banner, a search field, a scrolling row of filter chips and an optional
 * breadcrumb bar, followed by either a lazy list or an adaptive lazy grid of file cards; a scrim
 * can be drawn on top of all of it. Almost every branch reads the current screen state through
 * getFileManagerState(state), so the layout follows that state on each recomposition. File
 * operations call FileManagerViewModel directly. Actions that need a dialog or a system picker
 * write the chosen item into one of the caller's MutableState holders or start an activity result
 * launcher, and leave the rest to the code that owns them. The card callbacks are written twice,
 * once for the list and once for the grid, so a behaviour change must be made in both places.
 */
package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.domain.model.FileFilter
import com.example.domain.model.RepoConfig
import com.example.domain.model.StorageStats
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultItem
import com.example.domain.model.ViewMode
import com.example.ui.components.BreadcrumbBar
import com.example.ui.components.FileItemCard
import com.example.ui.components.vaultOutlinedTextFieldColors
import com.example.ui.theme.VaultExtendedColors
import com.example.ui.theme.VaultRadii
import com.example.ui.viewmodel.FileManagerUiState
import com.example.ui.viewmodel.FileManagerViewModel

// Scaffold content of the dashboard: refresh bar, clipboard banner, search field,
// filter chips, breadcrumb, the file list or grid, and the scrim behind the FAB menu.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun DashboardScreenContent(
    vaultColors: VaultExtendedColors,
    viewModel: FileManagerViewModel,
    onReviewAnnouncements: () -> Unit,
    repoConfig: State<RepoConfig?>,
    policySnapshot: State<UserPolicySnapshot>,
    storageStats: State<StorageStats>,
    lastSyncedAt: State<Long?>,
    quickFolders: State<List<VaultItem>>,
    onOpenFile: (VaultItem) -> Unit,
    items: State<List<VaultItem>>,
    state: State<FileManagerUiState>,
    singleUploadLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    safDownloadLauncher: ManagedActivityResultLauncher<String, android.net.Uri?>,
    replaceFileLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    recentlyOpenedFiles: State<List<VaultItem>>,
    recentFiles: State<List<VaultItem>>,
    viewMode: State<ViewMode>,
    showStorageLimitsDialog: MutableState<Boolean>,
    showCreateFolder: MutableState<Boolean>,
    downloadSafTarget: MutableState<VaultItem?>,
    renameTarget: MutableState<VaultItem?>,
    replaceTarget: MutableState<VaultItem?>,
    infoTarget: MutableState<VaultItem?>,
    deleteTargets: MutableState<List<VaultItem>>,
    fabExpanded: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
        // innerPadding keeps the content clear of the surrounding scaffold's bars. Box stacks its
        // children in order, so the scrim declared after the column is drawn over the whole
        // column, not beside it.
        PullToRefreshBox(
                isRefreshing = getFileManagerState(state).isRefreshing,
                onRefresh = viewModel::syncRepository,
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.TopStart
                ) {
            // The children stack top to bottom in declaration order. The lazy list or grid comes
            // last and fills whatever height the bars above it leave.
            Column(modifier = Modifier.fillMaxSize()) {
                        // No progress value is passed, so the bar is indeterminate and only
                        // signals that a refresh is under way. It takes layout space, so
                        // everything below moves down while isRefreshing is true and back up when
                        // it clears.
                        if (getFileManagerState(state).isRefreshing) {
                            LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.primary,
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                                    )
                        }

                        // The banner is shown for any nonzero number of clipboard items. It
                        // animates in when the first item arrives and out once the list is
                        // emptied, and its visibility is never set directly.
                        AnimatedVisibility(
                                visible = getFileManagerState(state).clipboardItems.isNotEmpty()
                                ) {
                            // The translucent primary container and thin primary border set the
                            // banner apart from the file content beneath it.
                            Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f),
                                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                    border = BorderStroke(
                                            width = 1.dp,
                                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
                                                         )
                                          ) {
                                // SpaceBetween puts the count label at the start edge and the pair
                                // of buttons at the end edge, whatever the width.
                                Row(
                                        modifier =
                                                Modifier.fillMaxWidth()
                                                        .padding(
                                                                horizontal = 16.dp,
                                                                vertical = 10.dp
                                                                      ),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                   ) {
                                    // clipboardIsMove picks the verb. For example, three cut items
                                    // show "Moving 3 item(s)" and one copied item shows "Copying 1
                                    // item(s)"; the "(s)" suffix is fixed for every count.
                                    val actionLabel = if (getFileManagerState(state).clipboardIsMove) "Moving" else "Copying"
                                    Text(
                                            text = "$actionLabel ${getFileManagerState(state).clipboardItems.size} item(s)",
                                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            style = MaterialTheme.typography.labelLarge
                                        )

                                    // Keeps Cancel and the paste button together as one unit, so
                                    // SpaceBetween treats them as the trailing block.
                                    Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                       ) {
                                        // The banner hides only once the view model empties
                                        // clipboardItems, because its visibility comes from that
                                        // list and not from this click.
                                        TextButton(onClick = ClearClipboardAction(viewModel), content = ComposableSingletonsDashboardScreen.cancelLabel)
                                        // No destination is passed, so the view model alone
                                        // decides where the items land. The button's content
                                        // colour is fixed to white rather than taken from the
                                        // theme.
                                        Button(
                                                onClick = ExecutePasteAction(viewModel),
                                                colors =
                                                        ButtonDefaults.buttonColors(
                                                                containerColor = MaterialTheme.colorScheme.primary,
                                                                contentColor = androidx.compose.ui.graphics.Color(0xFFFFFFFF)
                                                                           )
                                              ) {
                                            // contentDescription is null because the text label
                                            // next to the icon already names the action for
                                            // accessibility services.
                                            Icon(
                                                    imageVector = Icons.Rounded.ContentPaste,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(18.dp)
                                                )
                                            // Fixed gap between the paste icon and its label.
                                            Spacer(Modifier.width(6.dp))
                                            // Uses the same clipboardIsMove flag as the banner
                                            // text, so the button verb always matches the banner
                                            // verb.
                                            Text(if (getFileManagerState(state).clipboardIsMove) "Move Here" else "Paste Here")
                                        }
                                    }
                                }
                            }
                        }

                        // Search bar
                        OutlinedTextField(
                                value = getFileManagerState(state).searchQuery,
                                onValueChange = SearchQueryChangeAction(viewModel),
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                                .testTag("search_files_input"),
                                placeholder = ComposableSingletonsDashboardScreen.searchPlaceholder,
                                leadingIcon = ComposableSingletonsDashboardScreen.searchIcon,
                                trailingIcon = {
                                    SearchClearButton(viewModel, state)
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(VaultRadii.field),
                                colors = vaultOutlinedTextFieldColors()
                                )

                        // Filters
                        Row(
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .horizontalScroll(rememberScrollState())
                                                .padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                           ) {
                            // Creates one chip per FileFilter entry in enum declaration order, so
                            // adding a constant adds a chip with no change here. The row scrolls
                            // sideways when the chips are wider than the screen.
                            FileFilter.entries.forEach { filter ->
                                val selected = getFileManagerState(state).activeFilter == filter
                                // Only the chip equal to activeFilter is drawn as selected.
                                // Tapping the chip that is already selected still calls
                                // onFilterSelected with the same filter, and the view model
                                // decides what a repeat means.
                                FilterChip(
                                        selected = selected,
                                        onClick = { viewModel.onFilterSelected(filter) },
                                        label = { Text(filter.label) },
                                        shape = RoundedCornerShape(VaultRadii.pill),
                                        colors =
                                                FilterChipDefaults.filterChipColors(
                                                        containerColor = vaultColors.glassSurface,
                                                        labelColor = MaterialTheme.colorScheme.onSurface,
                                                        selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
                                                        selectedLabelColor = MaterialTheme.colorScheme.primary
                                                                                   ),
                                        border =
                                                FilterChipDefaults.filterChipBorder(
                                                        enabled = true,
                                                        selected = selected,
                                                        borderColor = vaultColors.glassBorder,
                                                        selectedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.58f)
                                                                                  )
                                      )
                            }
                        }

                        // The breadcrumb appears only when the query is blank, meaning empty or
                        // whitespace only. A query made only of spaces therefore still shows it,
                        // and any visible character hides it.
                        if (getFileManagerState(state).searchQuery.isBlank()) {
                            // currentPath is passed unchanged. A tap on a crumb is forwarded to
                            // navigateTo and is not handled here.
                            BreadcrumbBar(
                                    path = getFileManagerState(state).currentPath,
                                    onNavigate = NavigateToAction(viewModel)
                                         )
                        }

                        // All three conditions must hold: the path is empty, the query is blank
                        // and the filter is ALL. For example, at the root with any other filter
                        // chosen, or inside any folder, the overview item is left out of the list
                        // or grid.
                        val showRecentStrip = getFileManagerState(state).currentPath.isEmpty() &&
                                getFileManagerState(state).searchQuery.isBlank() &&
                                getFileManagerState(state).activeFilter == FileFilter.ALL
                        // Files opened on this device take precedence. recentFiles is used only
                        // when that list is empty, and it may itself be empty, in which case the
                        // overview gets an empty list.
                        val recentStripFiles = when {
                            getRecentlyOpenedFiles(recentlyOpenedFiles).isNotEmpty() -> getRecentlyOpenedFiles(recentlyOpenedFiles)
                            else -> getRecentFiles(recentFiles)
                        }
                        // True exactly when the first branch above was taken, so the overview can
                        // tell which of the two sources recentStripFiles came from.
                        val openedOnDeviceSection =
                                getRecentlyOpenedFiles(recentlyOpenedFiles).isNotEmpty()
                // Only ViewMode.LIST selects the lazy column. Every other ViewMode value falls
                // through to the grid below.
                if (getViewMode(viewMode) == ViewMode.LIST) {
                            // The bottom padding of 104dp lets the last item scroll clear of
                            // anything drawn over the bottom of the screen. Items are spaced 9dp
                            // apart.
                            androidx.compose.foundation.lazy.LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding =
                                            PaddingValues(
                                                    start = 16.dp,
                                                    top = 6.dp,
                                                    end = 16.dp,
                                                    bottom = 104.dp
                                                         ),
                                    verticalArrangement = Arrangement.spacedBy(9.dp)
                                               ) {
                                // The overview becomes the first lazy item only when
                                // showRecentStrip holds, so it scrolls with the files instead of
                                // staying pinned above them.
                                if (showRecentStrip) {
                                    // Keys must be unique across the whole list. The fixed keys
                                    // "overview" and "empty" share the key space with file paths,
                                    // so a file whose path equals either string would collide with
                                    // them. contentType limits composition reuse to items of the
                                    // same kind.
                                    item(key = "overview", contentType = "overview") {
                                        // Receives both strip values, the view model, the open and
                                        // announcement callbacks, every dashboard data state and
                                        // the item scope as the last argument.
                                        // showStorageLimitsDialog is passed as a MutableState, so
                                        // the overview can change it.
                                        DashboardOverviewItem(
                                                recentStripFiles,
                                                openedOnDeviceSection,
                                                viewModel,
                                                onOpenFile,
                                                onReviewAnnouncements,
                                                repoConfig,
                                                policySnapshot,
                                                storageStats,
                                                lastSyncedAt,
                                                quickFolders,
                                                showStorageLimitsDialog,
                                                this
                                                             )
                                    }
                                }
                                        // An empty file list replaces every row with a single
                                        // placeholder item. At the root the overview is still
                                        // shown above the placeholder.
                                        if (getItems(items).isEmpty()) {
                                    item(key = "empty", contentType = "empty") {
                                                // The placeholder gets the single-upload launcher,
                                                // the screen state and the create-folder flag,
                                                // together with the item scope.
                                                EmptyVaultItem(
                                                        state,
                                                        singleUploadLauncher,
                                                        showCreateFolder,
                                                        this
                                                           )
                                            }
                                } else {
                                            // Rows are keyed by item path, so a row's state stays
                                            // with its file when the list reorders, and two items
                                            // with the same path would break the key-uniqueness
                                            // rule. Replace and download store the item in
                                            // replaceTarget or downloadSafTarget before starting
                                            // the picker, because the launcher returns only a Uri.
                                            // Delete wraps the single item in a one-element list
                                            // because deleteTargets holds a list.
                                            items(
                                                items = getItems(items),
                                                key = { it.path },
                                                contentType = { "file_row" }
                                                 ) { item ->
                                                        FileItemCard(
                                                                item = item,
                                                                isSelected = item.path in getFileManagerState(state).selectedPaths,
                                                                onClick = OpenOrNavigateFromListAction(viewModel, item, onOpenFile, state),
                                                                onLongClick = ToggleSelectionAction(viewModel, item),
                                                                onFavoriteToggle = ToggleFavoriteAction(viewModel, item),
                                                                onRename = RenameItemAction(item, renameTarget),
                                                                onReplace = ReplaceFileAction(item, replaceFileLauncher, replaceTarget),
                                                                onCopy = StageCopyAction(viewModel, item),
                                                                onCut = StageMoveAction(viewModel, item),
                                                                onDownload = DownloadItemAction(viewModel, item),
                                                                onSaveToDevice = SafDownloadAction(item, safDownloadLauncher, downloadSafTarget),
                                                                onHistory = LoadFileHistoryAction(viewModel, item),
                                                                onDelete = DeleteSingleItemAction(item, deleteTargets),
                                                                onInfo = ClearChecksumAndShowInfoAction(viewModel, item, infoTarget)
                                                              )
                                            }
                                }
                            }
                                } else {
                            // Adaptive columns fit as many cells of at least 156dp as the width
                            // allows. For example, a 360dp screen minus 32dp of horizontal padding
                            // leaves 328dp; with 10dp spacing, two columns need 322dp and three
                            // need 488dp, so two columns are laid out.
                            LazyVerticalGrid(
                                    columns = GridCells.Adaptive(minSize = 156.dp),
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding =
                                            PaddingValues(
                                                    start = 16.dp,
                                                    top = 6.dp,
                                                    end = 16.dp,
                                                    bottom = 104.dp
                                                         ),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                          ) {
                                // Uses the same showRecentStrip condition as the list branch, so
                                // switching view mode never changes whether the overview appears.
                                if (showRecentStrip) {
                                    // maxLineSpan stretches the overview across every column, so
                                    // it does not shrink to one cell.
                                    item(
                                            key = "overview",
                                            span = { GridItemSpan(maxLineSpan) },
                                            contentType = "overview"
                                         ) {
                                        // Takes the same arguments as the list branch's overview,
                                        // but receives the grid item scope instead of the list
                                        // scope.
                                        GridOverviewItem(
                                                recentStripFiles,
                                                openedOnDeviceSection,
                                                viewModel,
                                                onOpenFile,
                                                onReviewAnnouncements,
                                                repoConfig,
                                                policySnapshot,
                                                storageStats,
                                                lastSyncedAt,
                                                quickFolders,
                                                showStorageLimitsDialog,
                                                this
                                                             )
                                    }
                                }
                                        // An empty file list again produces a single placeholder
                                        // item in place of the cards.
                                        if (getItems(items).isEmpty()) {
                                    // The placeholder also spans the full line, so it is centred
                                    // across the grid width and not squeezed into the first
                                    // column.
                                    item(
                                            key = "empty",
                                            span = { GridItemSpan(maxLineSpan) },
                                            contentType = "empty"
                                         ) {
                                                // Gets the same launcher, state and flag as the list
                                                // placeholder, together with the grid item scope.
                                                GridEmptyVaultItem(
                                                        state,
                                                        singleUploadLauncher,
                                                        showCreateFolder,
                                                        this
                                                           )
                                            }
                                } else {
                                            // The "file_grid" content type is kept apart from the
                                            // list's "file_row" type. Keys are again item paths
                                            // with the same uniqueness rule, and every callback
                                            // repeats the list branch exactly, including setting
                                            // the target before each picker launch.
                                            items(
                                                items = getItems(items),
                                                key = { it.path },
                                                contentType = { "file_grid" }
                                                 ) { item ->
                                                        FileItemCard(
                                                                item = item,
                                                                isSelected = item.path in getFileManagerState(state).selectedPaths,
                                                                onClick = OpenOrNavigateAction(viewModel, item, onOpenFile, state),
                                                                onLongClick = ToggleSelectionAction(viewModel, item),
                                                                onFavoriteToggle = ToggleFavoriteAction(viewModel, item),
                                                                onRename = RenameItemAction(item, renameTarget),
                                                                onReplace = ReplaceFileAction(item, replaceFileLauncher, replaceTarget),
                                                                onCopy = StageCopyAction(viewModel, item),
                                                                onCut = StageMoveAction(viewModel, item),
                                                                onDownload = DownloadItemAction(viewModel, item),
                                                                onSaveToDevice = SafDownloadAction(item, safDownloadLauncher, downloadSafTarget),
                                                                onHistory = LoadFileHistoryAction(viewModel, item),
                                                                onDelete = DeleteSingleItemAction(item, deleteTargets),
                                                                onInfo = ClearChecksumAndShowInfoAction(viewModel, item, infoTarget),
                                                                isGridMode = true
                                                              )
                                            }
                                }
                            }
                                }
            }

            // Scrim overlay when speed dial is open
            if (getFabExpanded(fabExpanded) && !getFileManagerState(state).isSelectionMode) {
                        // The full-size scrim sits above the column, so it takes every tap while
                        // the menu is open, and any tap closes the menu by setting fabExpanded to
                        // false. indication = null removes the ripple, and the remembered
                        // interaction source persists across recompositions. In selection mode the
                        // scrim is never drawn, even when fabExpanded is true.
                        Box(
                                modifier =
                                        Modifier.fillMaxSize()
                                                .background(vaultColors.scrim)
                                                .clickable(
                                                        interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                                                        indication = null
                                                          ) { fabExpanded.value = false }
                           )
            }
        }
}
