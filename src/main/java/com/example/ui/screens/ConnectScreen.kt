/*
 * Shows the sign-in screen and picks one of three panes from the view model's policy snapshot: a
 * blocking pane when the policy is limited, a notice gate when a maintenance notice is still
 * unreviewed, or otherwise the credential form. Form state and notices come in through the view
 * model's flows and are handed to the form as State holders. The link constants and a helper for
 * opening browser links round out the screen.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.domain.model.RepoUrlParser
import com.example.ui.components.VaultAtmosphereBackground
import com.example.ui.components.VaultBlockedSurface
import com.example.ui.components.VaultGlobalPolicyGate
import com.example.ui.components.isLimited
import com.example.ui.theme.LocalVaultColors
import com.example.ui.viewmodel.ConnectViewModel

@Composable
fun ConnectScreen(
    viewModel: ConnectViewModel,
    onConnected: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values do not update in the background.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val policySnapshot = viewModel.policySnapshot.collectAsStateWithLifecycle()
    val policy by policySnapshot
    val dialogueNotice = viewModel.dialogueNotice.collectAsStateWithLifecycle()
    val showSecurityGuide = remember { mutableStateOf(false) }
    // The value -1 means no notice has been accepted yet. It is kept with remember rather than
    // rememberSaveable, so it resets after a configuration change or when the screen leaves
    // composition.
    var reviewNoticeIndex by remember { mutableStateOf(-1) }
    // Position of the announcement open in the showcase; -1 keeps the showcase closed.
    val showcaseIndex = remember { mutableStateOf(-1) }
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
                title = context.getString(R.string.vault_shell_notice_connect_title),
                body = context.getString(R.string.vault_shell_notice_connect_body),
                containerColor = c.backdropBottom,
                contentColor = c.secondaryText,
                onExit = { (context as? Activity)?.finish() },
            )
        } else if (policy.maintenance.enabled && reviewNoticeIndex < 0) {
            // A maintenance that still allows reading is shown once per visit of the screen;
            // continuing marks it accepted and leads on to the form.
            VaultGlobalPolicyGate(
                policy = policy,
                actionLabel = context.getString(R.string.notice_continue_login),
                onContinue = { reviewNoticeIndex = 0 },
                forceDarkShell = true,
                onExit = { (context as? Activity)?.finish() },
            )
        } else {
            ConnectScreenContent(
                context = context,
                vaultColors = c,
                policySnapshot = policySnapshot,
                reviewNoticeIndex = showcaseIndex,
                viewModel = viewModel,
                onConnected = onConnected,
                state = state,
                showSecurityGuide = showSecurityGuide,
                dialogueNotice = dialogueNotice,
            )
        }
    }
}

internal const val URL_CREATE_CLOUD_REPO = "https://github.com/new?name=${RepoUrlParser.FIXED_CLOUD_REPO_NAME}&visibility=private"

internal const val URL_GET_USERNAME = "https://github.com/settings/profile"

internal const val URL_GET_TOKEN = "https://github.com/settings/tokens"

// Opens the URL directly; if no activity takes it, retries through a chooser.
internal fun openExternalUrl(context: Context, url: String) {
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
