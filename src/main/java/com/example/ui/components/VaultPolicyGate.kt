/*
 * Full-screen panes for a policy that stops the vault: a blocked pane with a title, a body and an
 * exit, and a policy gate that names the suspension or maintenance, with one action and an exit.
 * Both fill the screen and take every touch, so nothing underneath can be reached.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.BuildCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.domain.model.AccountStatusType
import com.example.domain.model.UserPolicySnapshot
import com.example.ui.theme.DarkVaultExtendedColors
import com.example.ui.theme.LocalVaultColors
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusWarningDark

// The vault is closed while the account is suspended or a maintenance allows no reading.
val UserPolicySnapshot.isLimited: Boolean
    get() = accountStatus == AccountStatusType.SUSPENDED || (maintenance.enabled && !maintenance.allowReadOnly)

/**
 * The Block icon and its StatusError tint are fixed, and only the pane and content colors come
 * from the caller. The only action offered is onExit, so this pane has no way to retry or
 * continue.
 */
@Composable
fun VaultBlockedSurface(
    title: String,
    body: String,
    containerColor: Color,
    contentColor: Color,
    onExit: () -> Unit,
) {
    // The title, body and exit icon set no color of their own, so all three take this
    // contentColor.
    Surface(
        modifier = Modifier.fillMaxSize().testTag("vault_blocked_surface"),
        color = containerColor,
        contentColor = contentColor,
    ) {
        // statusBarsPadding is applied before the 24.dp padding, so the content first clears the
        // status bar and then gets its margin. spacedBy with CenterVertically keeps 16.dp gaps and
        // centers the whole group vertically.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description makes screen readers skip this icon, leaving the title to name
            // the state.
            Icon(Icons.Rounded.Block, contentDescription = null, modifier = Modifier.size(48.dp), tint = StatusError)
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(body, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // onExit is passed straight through, and the test tag is what UI tests use to find and
            // tap this button.
            IconButton(onClick = onExit, modifier = Modifier.testTag("vault_blocked_exit")) {
                Icon(Icons.AutoMirrored.Rounded.ExitToApp, contentDescription = null)
            }
        }
    }
}

// Names the suspension (with its reason) or the maintenance (with its message). The action button
// carries actionLabel and spins while isRefreshing; the exit button sits beside it.
@Composable
fun VaultGlobalPolicyGate(
    policy: UserPolicySnapshot,
    actionLabel: String,
    onContinue: () -> Unit,
    forceDarkShell: Boolean,
    onExit: () -> Unit,
    isRefreshing: Boolean = false,
) {
    // Only accountStatus is checked here, so suspension wins over maintenance. A snapshot that is
    // both suspended and under maintenance shows "Account Suspended" and the suspension reason. A
    // snapshot that is not suspended always takes the maintenance branch, whether or not
    // maintenance.enabled is true.
    val suspended = policy.accountStatus == AccountStatusType.SUSPENDED
    // forceDarkShell swaps in DarkVaultExtendedColors whatever the surrounding palette is;
    // otherwise the palette already provided is kept.
    val colors = if (forceDarkShell) DarkVaultExtendedColors else LocalVaultColors.current
    // Providing the chosen palette again means any descendant that reads LocalVaultColors sees the
    // same colors as this pane, including the forced dark one.
    CompositionLocalProvider(LocalVaultColors provides colors) {
        // forceDarkShell changes only the vault palette, not MaterialTheme, so the non-dark
        // fallback still reads onSurface from the surrounding Material scheme.
        Surface(
            modifier = Modifier.fillMaxSize().testTag("vault_policy_gate"),
            color = colors.backdropBottom,
            contentColor = if (colors.isDark) Color.White else MaterialTheme.colorScheme.onSurface,
        ) {
            Box(
                modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // widthIn(max = 520.dp) comes before fillMaxWidth, so the card fills narrow
                // screens but stops at 520.dp on wide ones, where the Box centers it.
                GlassSurfaceCard(
                    modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                    elevated = true,
                    accentGlow = if (suspended) StatusError else StatusWarningDark,
                    contentPadding = PaddingValues(20.dp),
                ) {
                    Icon(
                        imageVector = if (suspended) Icons.Rounded.Block else Icons.Rounded.BuildCircle,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = if (suspended) StatusError else StatusWarningDark,
                    )
                    // The suspension title is fixed English text, while the maintenance title
                    // comes from the snapshot.
                    Text(
                        text = if (suspended) "Account Suspended" else policy.maintenance.title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // orEmpty turns a null suspensionReason into an empty body. The maintenance
                    // message is shown as given.
                    Text(
                        text = if (suspended) policy.suspensionReason.orEmpty() else policy.maintenance.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.secondaryText,
                    )
                    // spacedBy with Alignment.End packs both buttons at the end edge, 10.dp apart,
                    // with the exit first and the action last.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onExit, modifier = Modifier.testTag("vault_policy_gate_exit")) {
                            Icon(Icons.AutoMirrored.Rounded.ExitToApp, contentDescription = null)
                        }
                        // isLoading follows isRefreshing, which defaults to false, so a caller
                        // that never passes it gets a button that never spins.
                        PremiumGradientButton(
                            onClick = onContinue,
                            isLoading = isRefreshing,
                            modifier = Modifier.testTag("vault_policy_gate_action"),
                        ) {
                            // The label is always white, whatever palette is active.
                            Text(actionLabel, color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
