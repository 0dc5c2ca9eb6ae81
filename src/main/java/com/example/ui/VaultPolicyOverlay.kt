/*
 * Drawn by the root over its navigation: while connected, the blocking gate of a suspended account
 * or a maintenance without reading (refresh or disconnect), otherwise the announcements, the first
 * undismissed one on its own or, while the user reviews them, the one at manualReviewIndex.
 */
package com.example.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.example.AppContainer
import com.example.domain.model.UserPolicySnapshot
import com.example.ui.components.AnnouncementShowcaseDialog
import com.example.ui.components.VaultGlobalPolicyGate
import com.example.ui.components.filterAndOrderAnnouncements
import com.example.ui.components.isLimited
import com.example.ui.screens.openExternalUrl
import kotlinx.coroutines.launch

@Composable
fun VaultPolicyOverlay(
    container: AppContainer,
    navController: NavHostController,
    hasInitialConnection: MutableState<Boolean>,
    isRefreshingPolicy: MutableState<Boolean>,
    manualReviewIndex: MutableIntState,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val policy by container.repository.policySnapshot.collectAsState(initial = UserPolicySnapshot())
    // Null until the saved keys are read, so a dismissed announcement never flashes up first.
    val dismissedKeys by container.repository.dismissedAnnouncementKeys.collectAsState(initial = null)
    val connected = hasInitialConnection.value
    val isBlockingGateActive = connected && policy.isLimited

    LaunchedEffect(isBlockingGateActive) {
        clearManualReviewIndex(isBlockingGateActive, manualReviewIndex)
    }

    if (isBlockingGateActive) {
        VaultGlobalPolicyGate(
            policy = policy,
            actionLabel = "Refresh Status",
            onContinue = { scope.launch { syncPolicyWithRefreshFlag(isRefreshingPolicy, container) } },
            forceDarkShell = false,
            onExit = {
                scope.launch {
                    disconnectAndNavigateToConnect(container, navController, isRefreshingPolicy, hasInitialConnection)
                }
            },
            isRefreshing = isRefreshingPolicy.value,
        )
        return
    }

    val dismissed = dismissedKeys ?: return
    val visible = filterAndOrderAnnouncements(policy.announcements, emptySet(), connected)
    val undismissed = filterAndOrderAnnouncements(policy.announcements, dismissed, connected)
    val reviewIndex = manualReviewIndex.intValue
    val reviewing = reviewIndex >= 0
    val current = (if (reviewing) visible.getOrNull(reviewIndex) else undismissed.firstOrNull()) ?: return
    AnnouncementShowcaseDialog(
        announcement = current,
        index = if (reviewing) reviewIndex + 1 else 1,
        total = if (reviewing) visible.size else undismissed.size,
        onNext = {
            if (reviewing) {
                manualReviewIndex.intValue = if (reviewIndex + 1 in visible.indices) reviewIndex + 1 else -1
            } else {
                scope.launch { dismissAnnouncement(container, current) }
            }
        },
        onAction = { url -> openExternalUrl(context, url) },
        onDismiss = {
            manualReviewIndex.intValue = -1
            scope.launch { dismissAnnouncement(container, current) }
        },
    )
}
