/*
 * Renders the vault's main file browser and forwards every user action to FileManagerViewModel.
 * Five view-model flows feed it: UI state, the filtered item list, repository config, sort option
 * and view mode. Each change recomposes the screen. The top bar switches between a brand header
 * and a contextual selection bar depending on state.isSelectionMode. The body picks one of three
 * mutually exclusive views in a fixed priority order: loading placeholders, empty state, or the
 * item list or grid. Sync and pull-to-refresh both call syncRepository, and the same
 * state.isRefreshing flag drives both the spinner and the pull indicator.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.domain.model.SortOption
import com.example.domain.model.VaultItem
import com.example.domain.model.ViewMode
import com.example.ui.components.AnimatedSyncSpinIcon
import com.example.ui.components.CreateFolderDialog
import com.example.ui.components.DeleteConfirmDialog
import com.example.ui.components.FileItemCard
import com.example.ui.components.RenameItemDialog
import com.example.ui.components.ShimmerCard
import com.example.ui.components.VaultBrandEmblem
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.brightRuby
import com.example.ui.theme.extendedColors
import com.example.ui.theme.statusWarningDark
import com.example.ui.viewmodel.FileManagerViewModel

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HiltDashboardScreen(
    viewModel: FileManagerViewModel = hiltViewModel()
) {
    // collectAsState() without an initial value is the StateFlow overload, so each of these five
    // values starts from the flow's current value rather than a placeholder, and any emission
    // recomposes the whole screen.
    val state by viewModel.uiState.collectAsState()
    val items by viewModel.displayedItems.collectAsState()
    val repoConfig by viewModel.repoConfig.collectAsState()
    val sortOption by viewModel.sortOption.collectAsState()
    val viewMode by viewModel.viewMode.collectAsState()

    // Only controls whether the sort dropdown is expanded; it is set true by the sort button and
    // reset both on dismiss and after an option is chosen.
    var showSortMenu by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }
    var deleteTargets by remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    var renameTarget by remember { mutableStateOf<VaultItem?>(null) }
    // The extended palette supplies glassElevated, shared by the selection app bar and the sort
    // dropdown so both surfaces match.
    val vaultColors = MaterialTheme.extendedColors
    // Both scroll states are remembered at the top level rather than inside the list and grid
    // branches. Switching view mode, or passing through the loading or empty views, therefore does
    // not reset the scroll position each layout last had while the screen stays composed.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    // Scaffold's content padding is applied to the pull-to-refresh box below, which keeps list
    // content from drawing under whichever top bar is showing.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            // Selection mode shows a contextual app bar; otherwise the brand row with sync, view and sort controls.
            if (state.isSelectionMode) {
                // The title counts every path in state.selectedPaths, while the action buttons act
                // on selectedItems, which keeps only selected paths present in the current
                // filtered items list. A selected item hidden by the filter is counted but not
                // passed to copy, move, download or pin.
                TopAppBar(
                    title = {
                        Text(
                            "${state.selectedPaths.size} selected",
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = viewModel::clearSelection) {
                            // Exiting goes through clearSelection; nothing local is reset here, so
                            // leaving selection mode depends entirely on the view model updating
                            // state.isSelectionMode.
                            Icon(Icons.Rounded.Close, contentDescription = "Exit selection")
                        }
                    },
                    actions = {
                        IconButton(onClick = viewModel::selectAllVisible) {
                            // selectAll is delegated to the view model, so what "all" covers is
                            // decided there, not by the items list shown here.
                            Icon(Icons.Rounded.SelectAll, contentDescription = "Select all")
                        }
                        val selectedItems = items.filter { state.selectedPaths.contains(it.path) }
                        val allFavorited = selectedItems.isNotEmpty() && selectedItems.all { it.isFavorite }
                        IconButton(onClick = {
                            // Pin everything unless all are pinned already, then unpin them all.
                            viewModel.bulkSetFavorite(selectedItems, !allFavorited)
                        }) {
                            // With three selected items of which one is pinned, allFavorited is
                            // false, so all three are pinned. If all three are pinned, allFavorited
                            // is true and all three are unpinned.
                            Icon(
                                Icons.Rounded.Star,
                                contentDescription = if (allFavorited) "Unpin selected" else "Pin selected",
                                tint = statusWarningDark
                            )
                        }
                        IconButton(onClick = { viewModel.stageForCopy(selectedItems) }) {
                            // Copy, move and download take the same selectedItems list, so they
                            // all see the filter-restricted selection described for the title.
                            Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy selected")
                        }
                        IconButton(onClick = { viewModel.stageForMove(selectedItems) }) {
                            Icon(Icons.AutoMirrored.Rounded.DriveFileMove, contentDescription = "Move selected")
                        }
                        IconButton(onClick = { viewModel.bulkDownload(selectedItems) }) {
                            Icon(Icons.Rounded.Download, contentDescription = "Download selected")
                        }
                        IconButton(onClick = { deleteTargets = selectedItems }) {
                            Icon(Icons.Rounded.Delete, contentDescription = "Delete selected")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = vaultColors.glassElevated,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.onSurface,
                    )
                )
            } else {
                // A plain Row is used instead of TopAppBar here, so it applies statusBarsPadding
                // itself to stay below the system status bar; TopAppBar in selection mode handles
                // that inset on its own.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the brand block all leftover width after the three control
                    // buttons are measured, so a long repository name is ellipsized instead of
                    // pushing the controls off screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The emblem is drawn at 40dp here and at 58dp in the empty-state hero, so
                        // the two sizes are passed explicitly at each call.
                        VaultBrandEmblem(40.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // maxLines = 1 keeps the title on a single line so the header
                                // height stays fixed next to the badge.
                                Text(
                                    "ACME VAULT",
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                // The pill badge uses brightRuby at 16% alpha for the fill and 40%
                                // for the border, with full-strength text, to stay on the same
                                // hue.
                                Surface(
                                    shape = RoundedCornerShape(VaultRadii.pill),
                                    color = brightRuby.copy(alpha = 0.16f),
                                    border = BorderStroke(1.dp, brightRuby.copy(alpha = 0.4f)),
                                ) {
                                    Text(
                                        "VAULT",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = brightRuby,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            // The repository line appears only once repoConfig is non-null; before
                            // the config loads, the header shows just the title and badge.
                            if (repoConfig != null) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A 7dp box with a 99dp corner radius is fully rounded, so it
                                    // draws as a small solid dot in front of the repository text.
                                    Box(
                                        Modifier
                                            .size(7.dp)
                                            .background(brightRuby, RoundedCornerShape(99.dp))
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    // Shows the repository full name and default branch separated
                                    // by a bullet, truncated with an ellipsis to one line so it
                                    // never wraps the header.
                                    Text(
                                        "${repoConfig!!.fullName} \u2022 ${repoConfig!!.defaultBranch}",
                                        color = MaterialTheme.colorScheme.primary,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                    // The control cluster sits outside the weighted brand block, so it always gets
                    // its natural width at the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { viewModel.syncRepository() },
                            modifier = Modifier.testTag("sync_now_button")
                        ) {
                            // The spinner reads the same state.isRefreshing that PullToRefreshBox
                            // uses, so a sync started from either place animates both until the
                            // view model clears the flag.
                            AnimatedSyncSpinIcon(state.isRefreshing, Icons.Rounded.Refresh, "Refresh and sync")
                        }
                        // The test tags on the sync, view-mode and new-folder buttons are the
                        // handles UI tests use to find them; renaming a tag breaks those lookups.
                        IconButton(
                            onClick = viewModel::toggleViewMode,
                            modifier = Modifier.testTag("toggle_view_mode_button")
                        ) {
                            // The icon shows the mode a tap switches to, not the current one. In
                            // LIST mode it shows the grid icon, and in grid mode it shows the list
                            // icon.
                            Icon(
                                if (viewMode == ViewMode.LIST) Icons.Rounded.GridView
                                else Icons.AutoMirrored.Rounded.ViewList,
                                contentDescription = "Switch list or grid view",
                                tint = MaterialTheme.colorScheme.onBackground
                            )
                        }
                        // The Box anchors the DropdownMenu to the sort button so the menu opens at
                        // that button's position.
                        Box {
                            IconButton(onClick = { showSortMenu = true }) {
                                Icon(Icons.AutoMirrored.Rounded.Sort, contentDescription = "Sort")
                            }
                            DropdownMenu(
                                expanded = showSortMenu,
                                onDismissRequest = { showSortMenu = false },
                                containerColor = vaultColors.glassElevated,
                            ) {
                                // One menu row is built per SortOption entry, in declaration
                                // order, and labelled with the option's label. Adding an enum
                                // constant adds a row here with no other change.
                                SortOption.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option.label) },
                                        onClick = {
                                            viewModel.setSortOption(option)
                                            showSortMenu = false
                                        },
                                        trailingIcon = if (option == sortOption) {
                                            { Icon(Icons.Rounded.Check, contentDescription = null) }
                                        } else {
                                            // Only the row matching the current sortOption gets a
                                            // check mark; every other row passes a null trailing
                                            // icon, so the item draws no trailing slot.
                                            null
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        floatingActionButton = {
            if (!state.isSelectionMode) {
                // The FAB is hidden in selection mode, so the only way to raise showCreateDialog
                // while selecting is none; outside selection mode it is also raised by the
                // empty-state button.
                FloatingActionButton(
                    modifier = Modifier.testTag("new_folder_button"),
                    containerColor = MaterialTheme.extendedColors.primaryAccent,
                    contentColor = MaterialTheme.colorScheme.background,
                    onClick = { showCreateDialog = true }
                ) {
                    Icon(Icons.Rounded.Add, "Add group / folder")
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { viewModel.syncRepository() },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Two fixed columns are shared by the placeholder grid, the item grid and the footer
            // span, so changing this one value keeps all three consistent.
            val gridColumns = 2

            Box(modifier = Modifier.fillMaxSize()) {
                // The checks run in priority order, and each of the first two applies only when
                // items is empty. Loading with no items shows placeholders. Any non-empty list is
                // always shown, even while loading, with pull-to-refresh showing progress instead.
                if (state.isRefreshing && items.isEmpty()) {
                    // Loading placeholders
                    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                        columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(
                            gridColumns
                        ),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Six fixed placeholders in two columns form three rows of 48dp shimmer
                        // cards; the count does not depend on how many items will arrive.
                        items(6) {
                            ShimmerCard(modifier = Modifier.height(48.dp)) {}
                        }
                    }
                } else if (items.isEmpty()) {
                    // Vault empty state or search empty state
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The 168dp hero box layers a crimson-to-copper-to-surface gradient behind
                        // the emblem, with a glassStroke border of the same hero radius so fill
                        // and outline corners line up.
                        Box(
                            modifier = Modifier
                                .size(168.dp)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            MaterialTheme.extendedColors.primaryAccent.copy(alpha = 0.28f),
                                            MaterialTheme.extendedColors.brightAccent.copy(alpha = 0.14f),
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f),
                                        )
                                    ),
                                    RoundedCornerShape(VaultRadii.hero),
                                )
                                .border(
                                    1.dp,
                                    MaterialTheme.extendedColors.glassBorder,
                                    RoundedCornerShape(VaultRadii.hero),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            VaultBrandEmblem(58.dp)
                        }
                        Spacer(Modifier.height(18.dp))
                        Text(
                            "Organize your vault",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(8.dp))
                        // This copy is shown whenever items is empty and nothing is loading, which
                        // includes a search or filter that matches nothing.
                        Text(
                            "Create a group folder to store git-backed notes and secrets.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                        Spacer(Modifier.height(22.dp))
                        // This button raises the same showCreateDialog flag as the floating action
                        // button, so both entry points lead to one creation flow.
                        Button(
                            onClick = { showCreateDialog = true },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.extendedColors.primaryAccent),
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(VaultRadii.pill),
                        ) {
                            Icon(Icons.Rounded.CreateNewFolder, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("New Group Folder", fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // Items list rendering vault file structure
                    val currentViewMode = viewMode

                    // viewMode is read once into a local value, so both branches of this check
                    // test the same snapshot of the delegated state.
                    if (currentViewMode == ViewMode.LIST) {
                        // The list uses listState from the top of the function, so its scroll
                        // offset is kept while the grid is shown.
                        androidx.compose.foundation.lazy.LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                horizontal = 12.dp,
                                vertical = 4.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            state = listState
                        ) {
                            // Rows are addressed by index into the filtered list, so each row
                            // reflects whatever item sits at that index after a re-sort or filter
                            // change.
                            items(items.size) { index ->
                                val item =
                                    items[index]
                                // Every per-item action wraps the single item in listOf so it
                                // reuses the same bulk copy, move and download methods as the
                                // selection bar. A tap toggles the item's selection in selection mode
                                // and otherwise opens a folder, and a long press enters selection
                                // mode with that item.
                                FileItemCard(
                                    item = item,
                                    isSelected = state.selectedPaths.contains(item.path),
                                    isGridMode = false,
                                    onClick = {
                                        when {
                                            state.isSelectionMode -> viewModel.toggleSelection(item.path)
                                            item.isDirectory -> viewModel.navigateTo(item.path)
                                        }
                                    },
                                    onLongClick = { viewModel.toggleSelection(item.path) },
                                    onFavoriteToggle = { viewModel.toggleFavorite(item) },
                                    onCopy = { viewModel.stageForCopy(listOf(item)) },
                                    onCut = { viewModel.stageForMove(listOf(item)) },
                                    onRename = { renameTarget = item },
                                    onDownload = { viewModel.bulkDownload(listOf(item)) },
                                    onDelete = { deleteTargets = listOf(item) },
                                    modifier = Modifier.animateItemPlacement(
                                        animationSpec = androidx.compose.animation.core.spring(
                                            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioLowBouncy,
                                            stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow
                                        )
                                    )
                                )
                            }
                            // A trailing 16dp spacer adds room below the last card beyond the 4dp
                            // vertical content padding.
                            item { Spacer(Modifier.height(16.dp)) }
                        }
                    } else {
                        // The grid uses gridState, kept separately from the list state, with the
                        // same 12dp horizontal and 4dp vertical padding as the list so switching
                        // views keeps the edges aligned.
                        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                            columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(
                                gridColumns
                            ),
                            contentPadding = PaddingValues(
                                horizontal = 12.dp,
                                vertical = 4.dp
                            ),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            state = gridState
                        ) {
                            items(items.size) { index ->
                                val item =
                                    items[index]
                                // The wiring matches the list branch exactly except isGridMode =
                                // true. Any change to a callback here needs the same change in the
                                // list branch, or the two view modes will behave differently.
                                FileItemCard(
                                    item = item,
                                    isSelected = state.selectedPaths.contains(item.path),
                                    isGridMode = true,
                                    onClick = {
                                        when {
                                            state.isSelectionMode -> viewModel.toggleSelection(item.path)
                                            item.isDirectory -> viewModel.navigateTo(item.path)
                                        }
                                    },
                                    onLongClick = { viewModel.toggleSelection(item.path) },
                                    onFavoriteToggle = { viewModel.toggleFavorite(item) },
                                    onCopy = { viewModel.stageForCopy(listOf(item)) },
                                    onCut = { viewModel.stageForMove(listOf(item)) },
                                    onRename = { renameTarget = item },
                                    onDownload = { viewModel.bulkDownload(listOf(item)) },
                                    onDelete = { deleteTargets = listOf(item) },
                                    modifier = Modifier.animateItemPlacement(
                                        animationSpec = androidx.compose.animation.core.spring(
                                            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioLowBouncy,
                                            stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow
                                        )
                                    )
                                )
                            }
                            // The footer spacer spans all gridColumns cells, so it takes its own
                            // full-width row instead of sitting beside the last card in a
                            // half-empty row.
                            item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(gridColumns) }) {
                                Spacer(Modifier.height(16.dp))
                            }
                        }
                    }
                }
            }
        }
    }

    // The flags above open these dialogs; each one clears its flag when it closes.
    if (showCreateDialog) {
        CreateFolderDialog(
            onDismiss = { showCreateDialog = false },
            onCreate = { name -> viewModel.createFolder(name); showCreateDialog = false }
        )
    }
    renameTarget?.let { item ->
        RenameItemDialog(item = item, onDismiss = { renameTarget = null }, onRename = { name -> viewModel.renameItem(item, name); renameTarget = null })
    }
    if (deleteTargets.isNotEmpty()) {
        DeleteConfirmDialog(
            items = deleteTargets,
            onDismiss = { deleteTargets = emptyList() },
            onConfirm = { viewModel.deleteItems(deleteTargets); deleteTargets = emptyList() }
        )
    }
}
