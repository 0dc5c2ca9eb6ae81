/*
 * Supplies the fixed icons and text labels used by the viewer screen, each as a tiny composable so
 * every call site shows the same glyph, wording and accessibility label. The standalone icons
 * carry a content description because nothing else labels them. The RowScope extensions can only
 * be called inside a row-scoped lambda, such as a Material3 button's content, and use the receiver
 * for nothing else. White semibold labels expect a strongly colored container behind them, while
 * the rest take the surrounding content color.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BackIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")

@Composable
internal fun SearchIcon() = Icon(Icons.Rounded.Search, contentDescription = "Search in text")

@Composable
internal fun EditIcon() = Icon(Icons.Rounded.Edit, contentDescription = "Edit file")

@Composable
internal fun CancelEditIcon() = Icon(Icons.Rounded.Close, contentDescription = "Cancel edit")

@Composable
internal fun SaveToDeviceIcon() = Icon(Icons.Rounded.Download, contentDescription = "Save to device")

@Composable
internal fun RowScope.RetryButtonText() =
    Text("Retry", color = Color.White, fontWeight = FontWeight.SemiBold)

@Composable
internal fun RowScope.KeepEditingButtonText() = Text("Keep Editing")

@Composable
internal fun RowScope.DiscardButtonText() =
    Text("Discard", color = Color.White, fontWeight = FontWeight.SemiBold)

@Composable
internal fun RowScope.CancelButtonText() = Text("Cancel")

@Composable
internal fun RowScope.SaveAndCommitButtonText() =
    Text("Save & Commit", color = Color.White, fontWeight = FontWeight.SemiBold)

@Composable
internal fun FindInFileText() = Text("Find in file…")

/**
 * Tinted explicitly with onSurface instead of inheriting the local content color, so the arrow
 * keeps one fixed color whatever wraps it.
 */
@Composable
internal fun PreviousMatchIcon() =
    Icon(
        Icons.Rounded.KeyboardArrowUp,
        contentDescription = "Previous match",
        tint = MaterialTheme.colorScheme.onSurface,
    )

@Composable
internal fun NextMatchIcon() =
    Icon(
        Icons.Rounded.KeyboardArrowDown,
        contentDescription = "Next match",
        tint = MaterialTheme.colorScheme.onSurface,
    )

@Composable
internal fun RowScope.SaveFileButton() {
    // The description is null because the Text below already labels this content for accessibility
    // services; 18 dp plus a 6 dp gap sizes the icon to sit beside the label.
    Icon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text("Save File", color = Color.White, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun RowScope.OpenWithButton() {
    // Unlike SaveFileButton, no tint or text color is set, so icon and label both take the
    // enclosing content color.
    Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Open With…")
}
