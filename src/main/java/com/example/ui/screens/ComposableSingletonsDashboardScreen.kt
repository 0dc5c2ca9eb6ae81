/*
 * Holds the fixed icon and text content for the dashboard's selection actions, search field, sort
 * control and button labels. Each is stored as a composable lambda in a singleton, so the same
 * instance is reused on every recomposition instead of being built again. Callers pass these
 * values as slot content to Material 3 components. None of them hold state or need a call order,
 * and theme values are read only when they are invoked inside a composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.brightRuby

/**
 * Composable lambdas used by DashboardScreen, held as singletons.
 */
object ComposableSingletonsDashboardScreen {
  /**
   * The same Close icon appears again for clearing search, but the two descriptions differ, so
   * screen readers can tell clearing the selection apart from clearing the query.
   */
  internal val clearSelectionIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Clear selection",
    )
  }

  internal val selectAllIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.SelectAll,
      contentDescription = "Select all",
    )
  }

  internal val copySelectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ContentCopy,
      contentDescription = "Copy selected",
    )
  }

  internal val moveSelectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.DriveFileMove,
      contentDescription = "Move selected",
    )
  }

  internal val downloadSelectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Download,
      contentDescription = "Download selected",
    )
  }

  /**
   * The tint comes from the theme's error colour at draw time, so it follows whichever colour
   * scheme is active.
   */
  internal val deleteSelectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Delete,
      contentDescription = "Delete selected",
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * The colour is the fixed brightRuby value rather than a scheme colour, so it stays the same in
   * light and dark themes, and the padding keeps the label off the edges of whatever container
   * draws it.
   */
  internal val brandBadgeText: @Composable () -> Unit = {
    Text(
      text = "TMH MOD CLOUD",
      modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
      color = brightRuby,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  internal val sortIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.Sort,
      contentDescription = "Sort files",
      tint = MaterialTheme.colorScheme.onBackground,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material buttons, so this can be passed
   * straight in as a button's content.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = MaterialTheme.colorScheme.onPrimaryContainer,
    )
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Search name, ext:apk, type:image, in:folder…")
  }

  /**
   * A null description makes accessibility services skip this icon.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Search, contentDescription = null)
  }

  internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = "Clear search",
    )
  }

  /**
   * The text is fixed white, so any button using it needs a background that contrasts with white
   * in every theme.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Got it", color = Color.White, fontWeight = FontWeight.SemiBold)
  }
}
