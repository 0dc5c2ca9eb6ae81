/*
 * Builds the sign-in screen: it reads a ConnectViewModel's uiState as Compose state and sends
 * every edit and click back through the view model's methods. The username and token fields, the
 * repository preview, the error banner and the step-by-step progress panel are all drawn from that
 * one state object, and the inputs and buttons are disabled while state.isConnecting is true.
 * Around the form sit an update dialog, whose callbacks write update fields on the view model
 * directly, and an announcement dialog that walks through state.announcements one at a time using
 * a locally remembered index. Helper buttons open web pages in another app, and a footer shows the
 * installed version name and reports taps to the view model.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudQueue
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.domain.model.ConnectionStep
import com.example.ui.components.GlassSurfaceCard
import com.example.ui.components.PremiumGradientButton
import com.example.ui.components.PremiumSecondaryButton
import com.example.ui.components.vaultOutlinedTextFieldColors
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.statusSuccessDark
import com.example.ui.viewmodel.ConnectViewModel

@Composable
fun ConnectScreen(
    viewModel: ConnectViewModel,
    onConnected: () -> Unit
) {
    // Every emission of uiState recomposes the screen, so each branch below reads the latest
    // snapshot instead of caching values.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Position in state.announcements of the notice now on screen; -1 means every notice has been
    // handled and the dialog stays hidden. It lives in remember, so it is kept across
    // recompositions but starts again at 0 when the screen leaves and re-enters composition.
    var reviewNoticeIndex by remember { mutableStateOf(0) }

    // Opens the given link in an external app
    fun openExternalUrl(context: Context, url: String) {
        // Any exception from startActivity, such as no installed app able to handle the view
        // intent, is caught and dropped, so a tap that cannot be served does nothing.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    // Update dialog
    UpdateDialog(
        releaseInfo = state.updateInfo,
        isChecking = state.updateCheckStatus == UpdateCheckStatus.CHECKING,
        errorMsg = state.updateErrorMessage,
        onCheckUpdates = { viewModel.checkForUpdates(userInitiated = true) },
        onDownloadManual = {
            if (state.downloadedPath != null) {
                // A finished download is installed rather than fetched again; isDownloaded below
                // uses the same downloadedPath check, so the dialog and this branch agree.
                viewModel.installDownloadedUpdate()
            } else {
                // With no update info there is nothing to download, so the tap is ignored.
                state.updateInfo?.let { viewModel.downloadLatestUpdate(it, context) }
            }
        },
        onDownloadSilent = state.updateInfo?.let { info ->
            {
                // Clearing the status and error first lets a new download start from an idle state
                // instead of showing an earlier failure. The whole lambda is null when updateInfo
                // is null, so the dialog then gets no silent-download action.
                viewModel.updateCheckStatus = UpdateCheckStatus.IDLE
                viewModel.updateErrorMessage = null
                viewModel.downloadLatestUpdate(info, context)
            }
        },
        onDismiss = {
            if (viewModel.updateCheckStatus == UpdateCheckStatus.ERROR || viewModel.updateErrorMessage != null) {
                // After an error, dismissing only clears the error and keeps updateInfo, so the
                // prompt itself stays open for another try.
                viewModel.updateCheckStatus = UpdateCheckStatus.IDLE
                viewModel.updateErrorMessage = null
            } else {
                // Without an error, dismissing drops the release info, which closes the update
                // prompt, and resets the check status.
                viewModel.updateInfo = null // close prompt
                viewModel.updateCheckStatus = UpdateCheckStatus.IDLE
            }
        },
        isDownloaded = state.downloadedPath != null,
        isSilentUpdateAvailable = state.updateInfo?.isSilentUpdateAvailable == true
    )

    val visibleAnnouncements = state.announcements
    // getOrNull returns null for -1 or any stale index, so a shrunken list never causes an
    // out-of-range read.
    val currentNotice = visibleAnnouncements.getOrNull(reviewNoticeIndex)

    // Keyed on the list size and the first notice's id, so it reruns when a different list arrives
    // but not on every recomposition; while the list stays the same, a -1 set by the dialog
    // remains in place.
    LaunchedEffect(state.announcements.size, state.announcements.firstOrNull()?.id) {
        // An index outside the new list, including -1, restarts the walk at the first notice. For
        // example, after three notices are handled the index is -1; if four notices then arrive,
        // -1 is not in 0..3, so the index becomes 0 and the dialog shows again. An index that is
        // still valid is left alone.
        if (state.announcements.isNotEmpty() && reviewNoticeIndex !in state.announcements.indices) {
            reviewNoticeIndex = 0
        } else if (state.announcements.isEmpty()) {
            // An empty list hides the dialog.
            reviewNoticeIndex = -1
        }
    }

    // Only the footer text colour is taken from this palette.
    val serenityPalette = rememberSerenityPalette()

    val context2 = LocalContext.current
    // Computed once while the screen stays in composition, so the package manager is not queried
    // on each recomposition.
    val versionName = remember {
        try {
            // Falls back to "1.0" both when the lookup throws and when the package reports a null
            // versionName.
            context2.packageManager.getPackageInfo(context2.packageName, 0).versionName
        } catch (e: Exception) {
            "1.0"
        }
    } ?: "1.0"

    // The page background hands in padding that is applied to the column, so the content sits
    // inside the area it leaves free.
    SerenityPageBackground { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            GlassSurfaceCard {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(
                        text = stringResource(R.string.connect_title),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Fixed text rather than a string resource, so it is not translated.
                    Text(
                        text = "Sign in with your GitHub Username and Existing Secret Token. Your private DemoVault-cloud repository is linked automatically.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    // The field shows state.username and sends each keystroke to onUsernameChange,
                    // so what it displays comes only from the view model. The test tag is what UI
                    // tests look the field up by.
                    OutlinedTextField(
                        value = state.username,
                        onValueChange = viewModel::onUsernameChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("github_username_input"),
                        enabled = !state.isConnecting,
                        label = { Text(stringResource(R.string.username_label)) },
                        placeholder = { Text("DemoUser") },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(VaultRadii.field),
                        colors = vaultOutlinedTextFieldColors(),
                    )

                    // Auto-configuration status & repo preview
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(VaultRadii.chip),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.CloudQueue,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Shows the repository preview that the view model derives. Long
                            // values are cut to one line with an ellipsis rather than wrapping.
                            Text(
                                text = state.autoRepoPreview,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }

                    // The token is masked with PasswordVisualTransformation unless state.showToken
                    // is true. The trailing button flips that flag in the view model, and the icon
                    // and its description follow the same flag. The Done key runs the same connect
                    // call as the main button.
                    OutlinedTextField(
                        value = state.token,
                        onValueChange = viewModel::onTokenChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pat_token_input"),
                        enabled = !state.isConnecting,
                        label = { Text(stringResource(R.string.pat_label)) },
                        placeholder = { Text("ghp_xxxxxxxxxxxxxxxxxxxx") },
                        leadingIcon = { Icon(Icons.Default.Key, contentDescription = null) },
                        trailingIcon = {
                            IconButton(
                                onClick = viewModel::toggleTokenVisibility,
                                modifier = Modifier.testTag("toggle_token_visibility")
                            ) {
                                Icon(
                                    if (state.showToken) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                    contentDescription = if (state.showToken) "Hide token" else "Show token"
                                )
                            }
                        },
                        visualTransformation = if (state.showToken) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { viewModel.connect(onConnected) }),
                        singleLine = true,
                        shape = RoundedCornerShape(VaultRadii.field),
                        colors = vaultOutlinedTextFieldColors(),
                    )

                    // The banner appears whenever errorMessage is non-null and animates out when
                    // it is cleared.
                    AnimatedVisibility(visible = state.errorMessage != null) {
                        Surface(
                            shape = RoundedCornerShape(VaultRadii.button),
                            color = MaterialTheme.colorScheme.errorContainer,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.ErrorOutline,
                                    contentDescription = "Connection error",
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                // The empty-string fallback covers frames where errorMessage is
                                // already null but the banner is still drawn.
                                Text(
                                    text = state.errorMessage ?: "",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.testTag("connect_error_text")
                                )
                            }
                        }
                    }

                    // The progress panel needs both an active connection and a known step; either
                    // one alone keeps it hidden.
                    AnimatedVisibility(visible = state.isConnecting && state.currentStep != null) {
                        Surface(
                            shape = RoundedCornerShape(VaultRadii.button),
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = MaterialTheme.colorScheme.primary,
                                        strokeWidth = 2.5.dp,
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    // Headline of the panel, showing the message of the current
                                    // step; the list below shows every step.
                                    Text(
                                        text = state.currentStep?.message ?: "",
                                        style = MaterialTheme.typography.labelLarge,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                }
                                // Every ConnectionStep is listed in declaration order, and its
                                // position relative to the current step picks its look. The
                                // fallback of 0 marks the first step active if currentStep is
                                // null.
                                ConnectionStep.entries.forEach { step ->
                                    val currentIndex = state.currentStep?.ordinal ?: 0
                                    // Steps are compared by ordinal, so the order in which
                                    // ConnectionStep declares its entries is the order shown. With
                                    // the current step at ordinal 2, steps 0 and 1 count as
                                    // complete, step 2 as active and all later ones as pending.
                                    val isComplete = step.ordinal < currentIndex
                                    val isActive = step.ordinal == currentIndex
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            imageVector = Icons.Rounded.CheckCircle,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = when {
                                                // Complete steps use the success colour, the active
                                                // step the primary colour, and pending steps a faded
                                                // variant colour.
                                                isComplete -> statusSuccessDark
                                                isActive -> MaterialTheme.colorScheme.primary
                                                else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.42f)
                                            },
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // Complete and active labels use full onSurface contrast;
                                        // pending ones are drawn at 65% of the variant colour.
                                        Text(
                                            text = step.message,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = if (isComplete || isActive) {
                                                MaterialTheme.colorScheme.onSurface
                                            } else {
                                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Passes onConnected on to the view model instead of calling it here, so this
                    // screen never navigates on its own. The button is disabled during a
                    // connection, so repeated taps do not start overlapping calls.
                    PremiumGradientButton(
                        onClick = { viewModel.connect(onConnected) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("connect_repository_button"),
                        enabled = !state.isConnecting,
                        isLoading = state.isConnecting
                    ) {
                        // While connecting, the label is swapped for fixed progress text and the
                        // shield icon is dropped.
                        if (state.isConnecting) {
                            Text(
                                text = "Signing In…",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                        } else {
                            Icon(Icons.Rounded.Shield, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.connect_button),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each of the two buttons takes weight 1f, so they share the row width
                        // equally. Both open a web page with openExternalUrl and are disabled
                        // while connecting.
                        PremiumSecondaryButton(
                            onClick = { openExternalUrl(context, "https://github.com/settings/profile") },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("get_username_button"),
                            enabled = !state.isConnecting,
                            height = 44.dp
                        ) {
                            Text(
                                "Get Username",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        PremiumSecondaryButton(
                            onClick = { openExternalUrl(context, "https://github.com/settings/tokens") },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("get_token_button"),
                            enabled = !state.isConnecting,
                            height = 44.dp
                        ) {
                            Text(
                                "Get Token",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }

                    // Opens a page with the repository name and private visibility given as query
                    // parameters.
                    PremiumSecondaryButton(
                        onClick = { openExternalUrl(context, "https://github.com/new?name=DemoVault-cloud&visibility=private") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create_cloud_repo_button"),
                        enabled = !state.isConnecting,
                        height = 46.dp
                    ) {
                        Text("Create Cloud Repo", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Footer with the version read above. The only behaviour is the click, which calls
            // onSerenityLogoClicked on the view model.
            Text(
                text = "Serenity App v$versionName - Lock & Protection Coming Soon ",
                color = serenityPalette.Ink400,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clickable { viewModel.onSerenityLogoClicked() }
            )
        }

        // Each handled notice moves on to the next one; -1 hides the dialog after the last
        ConnectAnnouncementDialog(
            announcement = if (reviewNoticeIndex >= 0) currentNotice else null,
            onDone = {
                reviewNoticeIndex = if (reviewNoticeIndex + 1 < visibleAnnouncements.size) {
                    // Both callbacks move on the same way: with three notices, index 0 becomes 1,
                    // 1 becomes 2, and 2 becomes -1, which hides the dialog.
                    reviewNoticeIndex + 1
                } else {
                    -1
                }
            },
            onOpenLink = { url ->
                openExternalUrl(context, url)
                reviewNoticeIndex = if (reviewNoticeIndex + 1 < visibleAnnouncements.size) {
                    // The link is opened before moving on, so a notice counts as handled even if
                    // no app could open the link.
                    reviewNoticeIndex + 1
                } else {
                    -1
                }
            }
        )
    }
}
