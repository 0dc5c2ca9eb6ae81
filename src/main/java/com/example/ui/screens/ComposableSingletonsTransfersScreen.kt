/*
 * Supplies fixed Compose content for the transfers screen: icon-plus-label rows for bulk and
 * per-item actions, text-only labels, and bare icons for retry and cancel. Each value is built
 * once, when the object is first used, so every caller shares the same lambda instance instead of
 * creating one per composition. Lambdas with a RowScope receiver must run inside a row-based slot,
 * while the plain ones fit icon slots. Colours and text styles are read from MaterialTheme at
 * composition time, so they follow the active theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Button and icon contents of the transfers screen, kept as shared composable lambdas.
object ComposableSingletonsTransfersScreen {
    /**
     * Bulk action label. The 16dp icon, 5dp gap and labelMedium text match retryFailedButtonContent. The
     * icon has no description because the text beside it already names the action.
     */
    internal val clearDoneButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Clear Done",
            style = MaterialTheme.typography.labelMedium,
        )
    }
    /**
     * This icon has no text beside it, so it carries its own description for screen readers. Its
     * primary tint gives it more weight than the cancel icon.
     */
    internal val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Retry transfer",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    internal val useFallbackFolderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Use @ExampleSupport",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
    internal val allowAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Allow",
            color = MaterialTheme.colorScheme.primary,
        )
    }
    /**
     * Per-item actions use a smaller 14dp icon, a 4dp gap and labelSmall text, which keeps them
     * lighter than the bulk actions.
     */
    internal val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Share",
            style = MaterialTheme.typography.labelSmall,
        )
    }
    internal val openButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Open",
            style = MaterialTheme.typography.labelSmall,
        )
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry",
            style = MaterialTheme.typography.labelMedium,
        )
    }
    internal val retryFailedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Retry Failed",
            style = MaterialTheme.typography.labelMedium,
        )
    }
    /**
     * This icon also has its own description. Its onSurfaceVariant tint keeps it quieter than the
     * primary-tinted retry icon.
     */
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Cancel,
            contentDescription = "Cancel transfer",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
