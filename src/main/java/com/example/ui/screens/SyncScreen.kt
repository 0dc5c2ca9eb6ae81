/*
 * The Sync & Recovery tab: manual sync with the last sync time, head commit and status, the storage
 * breakdown by category, pending operations, files deleted in the repository's history with their
 * restore action, the commit timeline and the recent activity log.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.domain.model.FileTypeUtils
import com.example.ui.components.GlassSurfaceCard
import com.example.ui.components.PremiumGradientButton
import com.example.ui.components.VaultDialogueNoticeDialog
import com.example.ui.components.formatTimestamp
import com.example.ui.viewmodel.SyncViewModel

@Composable
fun SyncScreen(viewModel: SyncViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause in the background. Each resumes from the flow's current value when the screen
    // is started again.
    val lastSyncedAt by viewModel.lastSyncedAt.collectAsStateWithLifecycle()
    val lastHeadSha by viewModel.lastHeadSha.collectAsStateWithLifecycle()
    val lastSyncStatus by viewModel.lastSyncStatus.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val pendingOps by viewModel.pendingOps.collectAsStateWithLifecycle()
    val syncEvents by viewModel.syncEvents.collectAsStateWithLifecycle()
    val deletedItems by viewModel.deletedItems.collectAsStateWithLifecycle()
    val isLoadingDeleted by viewModel.isLoadingDeleted.collectAsStateWithLifecycle()
    val commits by viewModel.commits.collectAsStateWithLifecycle()
    val storageBreakdown by viewModel.storageBreakdown.collectAsStateWithLifecycle()
    val notice by viewModel.dialogueNotice.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Restarted only when a different view model is passed; the collector shows each emitted
    // message in snackbarHostState.
    LaunchedEffect(viewModel) { viewModel.messages.collect(SnackbarMessageCollector(snackbarHostState)) }

    Box(modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                GlassSurfaceCard(elevated = true) {
                    // A null status renders as an empty title rather than hiding the line.
                    Text(lastSyncStatus.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text("Last Synced: ${formatTimestamp(lastSyncedAt ?: 0L)}", style = MaterialTheme.typography.bodySmall)
                    // take(7) shortens the head SHA to seven characters; a shorter string is shown
                    // whole, and a null SHA hides the line.
                    lastHeadSha?.let { Text(it.take(7), style = MaterialTheme.typography.labelMedium) }
                    PremiumGradientButton(
                        onClick = viewModel::triggerManualSync,
                        isLoading = isSyncing,
                        modifier = Modifier.testTag("sync_now")
                    ) {
                        // The sync button has only this icon and no content description; tests
                        // find it through the sync_now tag.
                        Icon(Icons.Rounded.Sync, contentDescription = null)
                    }
                }
            }
            // coerceAtLeast(1L) keeps the division below from dividing by zero. For example, rows
            // of 300 and 700 bytes give a total of 1000 and bars of 0.3 and 0.7. With every row at
            // 0 the total becomes 1, so each bar is 0.
            val totalBytes = storageBreakdown.sumOf { it.bytes }.coerceAtLeast(1L)
            // LazyColumn keys must be unique across the whole list. So each slot must differ from
            // every other slot and also from the pending op ids and event ids keyed below.
            items(storageBreakdown, key = { it.slot }) { row ->
                GlassSurfaceCard(contentPadding = PaddingValues(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.categoryName, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        Text(FileTypeUtils.formatBytes(row.bytes), style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.width(8.dp))
                        Text("${row.count}", style = MaterialTheme.typography.labelMedium)
                    }
                    // Each bar's fraction is that row's share of all measured bytes, so the bars
                    // together add up to 1 unless every row is empty.
                    LinearProgressIndicator(progress = { row.bytes.toFloat() / totalBytes }, modifier = Modifier.fillMaxWidth())
                }
            }
            // Both the retry-all button and the pending op cards appear only when something is
            // pending.
            if (pendingOps.isNotEmpty()) {
                item { TextButton(onClick = viewModel::retryPending, content = ComposableSingletonsSyncScreen.SyncScreenParts.retryAllLabel) }
                items(pendingOps, key = { it.id }) { op ->
                    GlassSurfaceCard(contentPadding = PaddingValues(12.dp)) { PendingOpContent(viewModel, op) }
                }
            }
            // The recently deleted header is shown even when the list is empty.
            item(content = ComposableSingletonsSyncScreen.SyncScreenParts.recentlyDeletedHeader)
            // The progress bar appears above any items already loaded; those items stay visible
            // while loading.
            if (isLoadingDeleted) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Without a key, deleted rows are tracked by position, so their item state follows the
            // index when the list changes.
            items(deletedItems) { deleted ->
                GlassSurfaceCard(contentPadding = PaddingValues(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(deleted.path, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        // Each restore action is built with its own deleted item, so the tap
                        // restores that row's entry.
                        TextButton(onClick = RestoreDeletedItemAction(viewModel, deleted), content = ComposableSingletonsSyncScreen.SyncScreenParts.restoreButtonContent)
                    }
                    Text(deleted.commitMessage, style = MaterialTheme.typography.bodySmall)
                    Text(deleted.deletedDateIso, style = MaterialTheme.typography.labelSmall)
                }
            }
            item(content = ComposableSingletonsSyncScreen.SyncScreenParts.commitTimelineHeader)
            // A placeholder card shows only when there are no commits; otherwise the commit cards
            // follow.
            if (commits.isEmpty()) item(content = ComposableSingletonsSyncScreen.SyncScreenParts.noCommitHistoryCard)
            items(commits) { commit ->
                GlassSurfaceCard(contentPadding = PaddingValues(12.dp)) {
                    Text(commit.message, style = MaterialTheme.typography.titleSmall)
                    // Like the head SHA above, each commit SHA is cut to its first seven
                    // characters.
                    Text(commit.sha.take(7), style = MaterialTheme.typography.labelSmall)
                    Text(commit.authorName, style = MaterialTheme.typography.labelSmall)
                    Text(commit.dateIso, style = MaterialTheme.typography.labelSmall)
                }
            }
            item(content = ComposableSingletonsSyncScreen.SyncScreenParts.activityLogHeader)
            // Activity rows are keyed by event id, so those ids must be unique among themselves
            // and against the other keys in the list.
            items(syncEvents, key = { it.id }) { event ->
                Row {
                    Text(formatTimestamp(event.timestamp), style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(8.dp))
                    Text(event.status, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(8.dp))
                    Text(event.message, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Declared after the LazyColumn in the Box, so snackbars overlay the list at the bottom.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Shown over the whole screen while a notice exists; dismissing it goes through the view
    // model, which clears it.
    notice?.let { VaultDialogueNoticeDialog(notice = it, onDismiss = viewModel::dismissDialogueNotice) }
}
