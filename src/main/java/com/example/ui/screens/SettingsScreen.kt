/*
 * The Settings tab: theme and reduce animations, local cache sizes and clearing, connection test
 * and policy sync, Firebase endpoint settings, token replacement, the repository figures and
 * disconnect. Cache sizes and the download folder are read again each time the screen resumes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.ThemeMode
import com.example.ui.components.GlassSurfaceCard
import com.example.ui.components.PremiumDangerButton
import com.example.ui.components.PremiumGradientButton
import com.example.ui.components.PremiumSecondaryButton
import com.example.ui.components.VaultDialogueNoticeDialog
import com.example.ui.components.formatTimestamp
import com.example.ui.components.vaultOutlinedTextFieldColors
import com.example.ui.viewmodel.SettingsViewModel

/**
 * Every flow below is read with collectAsState, so each keeps being collected while the screen
 * stays composed, even in the background. Local values that must outlive recomposition are held
 * with remember. These are downloadStatus, the three Firebase fields and newToken.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onDisconnect: () -> Unit) {
    val repoConfig by viewModel.repoConfig.collectAsState()
    val policy by viewModel.policySnapshot.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val reduceAnimations by viewModel.reduceAnimations.collectAsState()
    val lastSyncedAt by viewModel.lastSyncedAt.collectAsState()
    val stats by viewModel.storageStats.collectAsState()
    val cacheSize by viewModel.cacheSizeBytes.collectAsState()
    val downloadsSize by viewModel.downloadsSizeBytes.collectAsState()
    val isWorking by viewModel.isWorking.collectAsState()
    val dialogueNotice by viewModel.dialogueNotice.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // downloadStorageStatus is read as a plain property, not a flow, so this copy never updates on
    // its own. The ON_RESUME observer below reads it again, so a folder changed on another screen
    // shows up when the user comes back.
    var downloadStatus by remember { mutableStateOf(viewModel.downloadStorageStatus) }

    // Keyed on viewModel, so collection starts once per view model instance and is cancelled when
    // the screen leaves composition. Messages sent while the screen is not composed reach no
    // snackbar here.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect(SettingsSnackbarCollector(snackbarHostState))
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old effect and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        // Lifecycle replays events up to the owner's current state when an observer is added. If
        // the screen is already resumed, this refresh therefore runs at once on first composition,
        // as well as on every later return to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshCacheSizes()
                downloadStatus = viewModel.downloadStorageStatus
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression of a DisposableEffect is its dispose result. Compose runs it when
        // lifecycleOwner changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // remember is keyed on the policy value, so the user's edits survive recomposition but are
    // replaced when that policy value changes. For example, if a policy sync returns a new
    // database URL while the user is typing, the field jumps to the synced URL and the typed text
    // is lost. The same rule holds for the two fields below.
    var databaseUrl by remember(policy.firebaseDatabaseUrl) { mutableStateOf(policy.firebaseDatabaseUrl) }
    var authBridgeUrl by remember(policy.authBridgeUrl) { mutableStateOf(policy.authBridgeUrl) }
    var webApiKey by remember(policy.firebaseWebApiKey) { mutableStateOf(policy.firebaseWebApiKey) }
    // Unkeyed, so the typed token stays until the callback passed to updateAccessToken resets it.
    var newToken by remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The same isWorking flag also puts the test button into its loading state, so both
            // show progress together.
            if (isWorking) LinearProgressIndicator(Modifier.fillMaxWidth())

            GlassSurfaceCard(Modifier.fillMaxWidth()) {
                SectionTitle("Theme")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Builds one chip per ThemeMode entry, and only the entry equal to the current
                    // themeMode is shown as selected. Tapping a chip only asks the view model to
                    // change the mode; the selection moves when themeMode emits the new value.
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = mode == themeMode,
                            onClick = { viewModel.setThemeMode(mode) },
                            label = { Text(mode.label) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Reduce animations", Modifier.weight(1f))
                    Switch(checked = reduceAnimations, onCheckedChange = SetReduceAnimationsAction(viewModel))
                }
            }

            GlassSurfaceCard(Modifier.fillMaxWidth()) {
                SectionTitle("Storage")
                // With no repoConfig the row shows an empty value. Otherwise it joins the name and
                // size, for example a repo of 120 KB reads as its fullName, a middle dot, then 120
                // KB.
                SettingsRow("Repository", repoConfig?.let { "${it.fullName} · ${stats.repoSizeKb} KB" }.orEmpty())
                SettingsRow("Storage", "${stats.totalFiles} files · ${stats.totalFolders} folders · ${FileTypeUtils.formatBytes(stats.measuredBytes)}")
                // A missing sync time is passed to formatTimestamp as 0L.
                SettingsRow("Last sync", formatTimestamp(lastSyncedAt ?: 0L))
                SettingsRow("Download folder", downloadStatus.effectivePath)
                SettingsRow("Preview cache", FileTypeUtils.formatBytes(cacheSize))
                SettingsRow("Downloads", FileTypeUtils.formatBytes(downloadsSize))
                PremiumSecondaryButton(onClick = ClearPreviewCacheAction(viewModel), modifier = Modifier.fillMaxWidth()) {
                    Text("Clear preview cache")
                }
                PremiumSecondaryButton(onClick = ClearDownloadsAction(viewModel), modifier = Modifier.fillMaxWidth()) {
                    Text("Clear downloads")
                }
            }

            GlassSurfaceCard(Modifier.fillMaxWidth()) {
                SectionTitle("Connection")
                PremiumGradientButton(onClick = TestConnectionAction(viewModel), modifier = Modifier.fillMaxWidth(), isLoading = isWorking) {
                    Text("Test & sync connection")
                }
                PremiumSecondaryButton(onClick = viewModel::syncFirebasePolicy, modifier = Modifier.fillMaxWidth()) {
                    Text("Policy sync")
                }
            }

            GlassSurfaceCard(Modifier.fillMaxWidth()) {
                SectionTitle("Firebase endpoint settings")
                SettingsField("Database URL", databaseUrl) { databaseUrl = it }
                SettingsField("Auth bridge URL", authBridgeUrl) { authBridgeUrl = it }
                SettingsField("Web API key", webApiKey) { webApiKey = it }
                PremiumSecondaryButton(
                    onClick = { viewModel.updateFirebaseSettings(databaseUrl, authBridgeUrl, webApiKey) {} },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Save")
                }
            }

            GlassSurfaceCard(Modifier.fillMaxWidth()) {
                // Shows the masked form from repoConfig, or an empty value when there is no
                // config, so the plain token never appears here.
                SettingsRow("Access token", repoConfig?.maskedToken.orEmpty())
                SettingsField("New access token", newToken, secret = true) { newToken = it }
                PremiumSecondaryButton(
                    onClick = { viewModel.updateAccessToken(newToken) { newToken = "" } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = newToken.isNotBlank()
                ) {
                    Text("Replace access token")
                }
            }

            // Disconnecting is left entirely to the caller; this screen makes no view model call
            // for it.
            PremiumDangerButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) {
                Text("Disconnect")
            }
        }
        // Placed after the Column inside the Box, so snackbars draw on top of the scrolling
        // content at the bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Drawn outside the Box whenever dialogueNotice is non-null. It stays until
    // dismissDialogueNotice clears it in the view model.
    dialogueNotice?.let { VaultDialogueNoticeDialog(notice = it, onDismiss = viewModel::dismissDialogueNotice) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SettingsRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SettingsField(label: String, value: String, secret: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        colors = vaultOutlinedTextFieldColors(),
        modifier = Modifier.fillMaxWidth()
    )
}
