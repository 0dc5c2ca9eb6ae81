/*
 * The app's root: the NavHost over VaultRoutes, every ViewModel made by one VaultViewModelFactory,
 * the policy syncs at start and on resume, and the main shell whose bottom bar switches between the
 * Files, Transfers, Sync & Recovery and Settings tabs.
 */
package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.AppContainer
import com.example.domain.model.UserPolicySnapshot
import com.example.ui.components.AnnouncementShowcaseDialog
import com.example.ui.components.VaultGlobalPolicyGate
import com.example.ui.components.filterAndOrderAnnouncements
import com.example.ui.components.isLimited
import com.example.ui.screens.ConnectScreen
import com.example.ui.screens.openExternalUrl
import com.example.ui.screens.ViewerScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.theme.LocalVaultColors
import com.example.ui.theme.VaultSizes
import com.example.ui.viewmodel.ConnectViewModel
import com.example.ui.screens.SyncScreen
import com.example.ui.screens.TransfersScreen
import com.example.ui.viewmodel.SyncViewModel
import com.example.ui.screens.DashboardScreen
import com.example.ui.viewmodel.FileManagerViewModel
import com.example.ui.viewmodel.TransferViewModel
import com.example.ui.viewmodel.ViewerViewModel
import kotlinx.coroutines.launch

@Composable
fun VaultAppRoot(container: AppContainer) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val factory = remember { VaultViewModelFactory(container.repository) }
    val hasInitialConnection = remember { mutableStateOf(false) }
    val isRefreshingPolicy = remember { mutableStateOf(false) }
    val manualReviewIndex = remember { mutableIntStateOf(-1) }
    val lastResumeSyncMs = remember { mutableLongStateOf(0L) }
    var loaded by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        hasInitialConnection.value = loadRepoConfigSnapshot(container) != null
        loaded = true
    }
    LaunchedEffect(hasInitialConnection.value) { syncPolicyIgnoringFailure(container) }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { syncPolicyOnResume(lastResumeSyncMs, container) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    if (!loaded) return
    val onDisconnect: () -> Unit = {
        scope.launch { disconnectAndNavigateToConnect(container, navController, isRefreshingPolicy, hasInitialConnection) }
    }
    Box(Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = if (hasInitialConnection.value) VaultRoutes.MAIN else VaultRoutes.CONNECT
        ) {
            composable(VaultRoutes.CONNECT) {
                val connectViewModel: ConnectViewModel = viewModel(factory = factory)
                ConnectScreen(
                    viewModel = connectViewModel,
                    onConnected = {
                        hasInitialConnection.value = true
                        navController.navigate(VaultRoutes.MAIN) { popUpTo(VaultRoutes.CONNECT) { inclusive = true } }
                    }
                )
            }
            composable(VaultRoutes.MAIN) {
                VaultMainShell(
                    factory = factory,
                    onOpenFile = { path -> navController.navigate(VaultRoutes.viewerRoute(path)) },
                    onReviewAnnouncements = { manualReviewIndex.intValue = 0 },
                    onDisconnect = onDisconnect
                )
            }
            composable(
                VaultRoutes.VIEWER,
                arguments = listOf(navArgument("path") { type = NavType.StringType })
            ) { entry ->
                val path = entry.arguments?.getString("path").orEmpty()
                val viewerViewModel: ViewerViewModel = viewModel(factory = factory)
                ViewerScreen(viewModel = viewerViewModel, remotePath = path, onBack = { navController.popBackStack() })
            }
        }
        VaultPolicyOverlay(container, navController, hasInitialConnection, isRefreshingPolicy, manualReviewIndex)
    }
}

private val mainTabs = listOf(
    "Files" to Icons.Filled.Folder,
    "Transfers" to Icons.Filled.SwapVert,
    "Sync & Recovery" to Icons.Filled.History,
    "Settings" to Icons.Filled.Settings
)

@Composable
private fun VaultMainShell(
    factory: VaultViewModelFactory,
    onOpenFile: (String) -> Unit,
    onReviewAnnouncements: () -> Unit,
    onDisconnect: () -> Unit
) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val transferViewModel: TransferViewModel = viewModel(factory = factory)
    val activeTransfers by transferViewModel.activeTransferCount.collectAsState()
    val colors = LocalVaultColors.current
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                HorizontalDivider(color = colors.navBarBorder)
                NavigationBar(
                    modifier = Modifier.height(VaultSizes.bottomBarHeight),
                    containerColor = colors.navBarSurface,
                    windowInsets = WindowInsets(0, 0, 0, 0)
                ) {
                    mainTabs.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = {
                                BadgedBox(badge = { if (index == 1 && activeTransfers > 0) Badge { Text("$activeTransfers") } }) {
                                    Icon(icon, contentDescription = null)
                                }
                            },
                            label = { Text(label) }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            when (tab) {
                0 -> {
                    val fileManagerViewModel: FileManagerViewModel = viewModel(factory = factory)
                    DashboardScreen(
                        viewModel = fileManagerViewModel,
                        onOpenFile = { item -> onOpenFile(item.path) },
                        onReviewAnnouncements = onReviewAnnouncements
                    )
                }
                1 -> TransfersScreen(viewModel = transferViewModel)
                2 -> {
                    val syncViewModel: SyncViewModel = viewModel(factory = factory)
                    SyncScreen(viewModel = syncViewModel)
                }
                else -> SettingsScreen(viewModel = viewModel(factory = factory), onDisconnect = onDisconnect)
            }
        }
    }
}

// Over the navigation, while connected: the blocking gate of a suspended account or a maintenance
// without reading (refresh or disconnect), otherwise the announcements, the first undismissed one
// on its own or, while the user reviews them, the one at manualReviewIndex.
@Composable
private fun VaultPolicyOverlay(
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
