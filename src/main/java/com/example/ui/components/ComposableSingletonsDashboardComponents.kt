/*
 * Holds fixed composable lambdas that draw the icons and labels for dashboard controls. There are
 * two small 18 dp info and overflow icons, then a run of menu labels and icons, and finally two
 * row-scoped button labels. None of them read state or take parameters, so each value is built
 * once with the object and can be passed to any slot expecting content, without being rebuilt on
 * recomposition. Colors are read from MaterialTheme when the lambda composes, so they follow the
 * active color scheme. The one exception is the white upload label.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the dashboard components.
internal object ComposableSingletonsDashboardComponents {
    /**
     * Sized to 18 dp and tinted onSurfaceVariant so it reads as a muted hint beside text. Its
     * content description is the only label a screen reader announces for it.
     */
    val storageLimitsInfoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = "Storage limits info",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Shares the 18 dp size and muted tint of the info icon so the two line up visually. Unlike
     * the menu icons, it carries a description because it stands alone as a control.
     */
    val moreActionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "More actions",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses the Icon default size and a null content description, so it is decorative and depends
     * on nearby text for accessibility.
     */
    val openIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val downloadLabel: @Composable () -> Unit = {
        Text("Download to @SAMPLEAPP", color = MaterialTheme.colorScheme.onSurface)
    }

    val downloadIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Download, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val saveToDeviceLabel: @Composable () -> Unit = {
        Text("Save to Device (SAF)", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * Draws the same Download icon as the earlier value, but as a separate object, so either slot
     * can be changed without affecting the other.
     */
    val saveToDeviceIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Download, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val replaceFileLabel: @Composable () -> Unit = {
        Text("Replace File", color = MaterialTheme.colorScheme.onSurface)
    }

    val replaceFileIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.SwapHoriz, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val renameLabel: @Composable () -> Unit = {
        Text("Rename", color = MaterialTheme.colorScheme.onSurface)
    }

    val renameIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DriveFileRenameOutline, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val moveLabel: @Composable () -> Unit = {
        Text("Move", color = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The auto-mirrored variant flips horizontally in right-to-left layouts, unlike the other
     * icons here.
     */
    val moveIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.DriveFileMove, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val copyLabel: @Composable () -> Unit = {
        Text("Copy", color = MaterialTheme.colorScheme.onSurface)
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ContentCopy, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val versionHistoryLabel: @Composable () -> Unit = {
        Text("Version History", color = MaterialTheme.colorScheme.onSurface)
    }

    val versionHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.History, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    val fileInfoLabel: @Composable () -> Unit = {
        Text("File Info", color = MaterialTheme.colorScheme.onSurface)
    }

    val fileInfoIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Info, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The Delete label and its icon use the theme error color instead of onSurface, which sets the
     * destructive action apart from the rest of the menu.
     */
    val deleteLabel: @Composable () -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    /**
     * The RowScope receiver lets this be passed as Row-based content such as a button body. White
     * is fixed rather than taken from the theme, so it does not change between light and dark
     * schemes.
     */
    val uploadFileButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Upload File", color = Color.White, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Leaves color and weight at the Text defaults, so it takes the content color supplied by
     * whatever container composes it.
     */
    val newFolderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("New Folder")
    }
}
