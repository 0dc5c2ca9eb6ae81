/*
 * Shows the sign-in screen and picks one of three panes from the view model's policy snapshot: a
 * blocking pane when the policy is limited, a notice gate when a remote notice is still
 * unreviewed, or otherwise the credential form with an optional notice overlay. Form state and
 * notices come in through the view model's flows, and every edit or button press goes back to it
 * through method references. A local help dialog and a helper for opening browser links round out
 * the screen.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ui.components.VaultAtmosphereBackground
import com.example.ui.theme.LocalVaultColors
import com.example.ui.viewmodel.ConnectViewModel

@Composable
fun ConnectScreen(
    viewModel: ConnectViewModel,
    onConnected: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values do not update in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val policy by viewModel.policySnapshot.collectAsStateWithLifecycle()
    val dialogueNotice by viewModel.dialogueNotice.collectAsStateWithLifecycle()
    var showGuide by remember { mutableStateOf(false) }
    // The value -1 means no notice has been accepted yet. It is kept with remember rather than
    // rememberSaveable, so it resets after a configuration change or when the screen leaves
    // composition.
    var reviewNoticeIndex by remember { mutableStateOf(-1) }
    val c = LocalVaultColors.current
    val context = LocalContext.current

    // With a Unit key, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshGlobalPolicy()
    }

    VaultAtmosphereBackground {

        // The limited check comes first, so the blocking pane wins even when a notice is pending.
        // In both exit paths the finish call does nothing if the context is not an Activity.
        if (policy.isLimited) {
            VaultBlockedSurface(
                pane = VaultBlockedPane.Show,
                title = context.getString(R.string.vault_shell_notice_connect_title),
                body = context.getString(R.string.vault_shell_notice_connect_body),
                containerColor = c.vaultInk,
                contentColor = c.vaultMist,
                onExit = { (context as? Activity)?.finish() },
            )
        } else if (policy.remoteBansEnabled && policy.shouldReviewLatestNotice(reviewNoticeIndex)) {
            // Continuing stores latestNoticeIndex in reviewNoticeIndex. That value goes back into
            // shouldReviewLatestNotice on the next recomposition.
            VaultGlobalPolicyGate(
                policy = policy,
                context = context,
                actionLabel = context.getString(R.string.notice_continue_login),
                onContinue = { reviewNoticeIndex = policy.latestNoticeIndex() },
                forceDarkShell = true,
                onExit = { (context as? Activity)?.finish() },
            )
        } else {
            // The overlay appears only while dialogueNotice is non-null. Dismissing clears it in
            // the view model, and the flow then removes the overlay.
            dialogueNotice?.let { vaultDialogueOverlay(
                notice = it,
                notices = VaultDialogues,
                onDismiss = { viewModel.clearDialogueNotice() },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding(),
            ) }
            // The same notice message also reaches the form as nagMessage. The onOpenAdmin button
            // only invokes onConnected and does not go through the view model.
            ConnectScreenContent(
                state = state,
                policy = policy,
                nagMessage = dialogueNotice?.message,
                onUsernameChange = viewModel::updateUsername,
                onTokenChange = viewModel::updateToken,
                onRepoChange = viewModel::updateRepo,
                onConnect = viewModel::connect,
                onClearError = viewModel::clearError,
                onSwitchAccount = viewModel::resetToConnect,
                onShowGuide = { showGuide = true },
                onOpenAdmin = { onConnected() },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Both the outside-tap dismiss and the confirm button reset this local flag.
        if (showGuide) {
            AlertDialog(
                onDismissRequest = { showGuide = false },
                title = { Text("Get credentials") },
                text = {
                    Text(
                        "1. Create a private repo: tap 'Open GitHub' first or hit NEW.\n" +
                        "2. Profile settings (gear icon upper-right) for username.\n" +
                        "3. Create token with repo scope: tap 'Open GitHub' or hit NEW.\n" +
                        "4. Enter owner/ repo name - system handles rest.",
                    )
                },
                confirmButton = {
                    TextButton(onClick = { showGuide = false }) { Text("Got it") }
                },
            )
        }
    }
}

private const val URL_CREATE_CLOUD_REPO = "https://github.com/new?name=TMHMOD-cloud&visibility=private"

private const val URL_GET_USERNAME = "https://github.com/settings/profile"

private const val URL_GET_TOKEN = "https://github.com/settings/tokens"

// Opens the URL directly; if no activity takes it, retries through a chooser.
private fun openExternalUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // NEW_TASK allows the start call from a context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // runCatching swallows a failed start, for example when no app handles the link. A failure of
    // the chooser attempt is dropped silently too.
    runCatching { context.startActivity(intent) }.onFailure {
        runCatching {
            context.startActivity(
                Intent.createChooser(intent, "Open GitHub")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
