/*
 * Builds the connection card of the sign-in screen: it reads a ConnectViewModel's uiState as
 * Compose state and sends every edit and click back through the view model's methods. The username
 * and token fields, the repository preview, the error banner and the step-by-step progress panel
 * are all drawn from that one state object, and the inputs and buttons are disabled while
 * state.isConnecting is true. Helper buttons open web pages in another app.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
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
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.domain.model.ConnectionStep
import com.example.domain.model.RepoUrlParser
import com.example.ui.components.PremiumGradientButton
import com.example.ui.components.PremiumSecondaryButton
import com.example.ui.components.vaultOutlinedTextFieldColors
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.statusSuccessDark
import com.example.ui.viewmodel.ConnectUiState
import com.example.ui.viewmodel.ConnectViewModel

@Composable
fun connectScreenCard(
    viewModel: ConnectViewModel,
    onConnected: () -> Unit,
    context: Context,
    state: State<ConnectUiState>,
) {
    // Every emission of uiState recomposes the card, so each branch below reads the latest
    // snapshot instead of caching values.
    val state by state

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
            text = "Sign in with your GitHub Username and Existing Secret Token. Your private ${RepoUrlParser.FIXED_CLOUD_REPO_NAME} repository is linked automatically.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The field shows state.username and sends each keystroke to onUsernameChange,
        // so what it displays comes only from the view model. The test tag is what UI
        // tests look the field up by.
        OutlinedTextField(
            value = state.username,
            onValueChange = remember(viewModel) { ConnectUsernameChange(viewModel) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("github_username_input"),
            enabled = !state.isConnecting,
            label = ConnectScreenSlots.usernameLabel,
            placeholder = ConnectScreenSlots.usernameHint,
            leadingIcon = ConnectScreenSlots.usernameIcon,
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
            onValueChange = remember(viewModel) { ConnectTokenChange(viewModel) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pat_token_input"),
            enabled = !state.isConnecting,
            label = ConnectScreenSlots.tokenLabel,
            placeholder = ConnectScreenSlots.tokenHint,
            leadingIcon = ConnectScreenSlots.tokenIcon,
            trailingIcon = {
                IconButton(
                    onClick = remember(viewModel) { ToggleTokenVisibility(viewModel) },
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
                onClick = { openExternalUrl(context, URL_GET_USERNAME) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("get_username_button"),
                enabled = !state.isConnecting,
                height = 44.dp,
                content = ConnectScreenSlots.getUsernameButtonContent,
            )
            PremiumSecondaryButton(
                onClick = { openExternalUrl(context, URL_GET_TOKEN) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("get_token_button"),
                enabled = !state.isConnecting,
                height = 44.dp,
                content = ConnectScreenSlots.getTokenButtonContent,
            )
        }

        // Opens a page with the repository name and private visibility given as query
        // parameters.
        PremiumSecondaryButton(
            onClick = { openExternalUrl(context, URL_CREATE_CLOUD_REPO) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_cloud_repo_button"),
            enabled = !state.isConnecting,
            height = 46.dp,
            content = ConnectScreenSlots.createCloudRepoButtonContent,
        )
    }
}
