/*
 * Supplies fixed Compose content for slot parameters: labels, hints and leading icons for a
 * username field and a token field, three compact icon-and-text rows, and an animated help panel.
 * Each property is a lambda that captures nothing, so one instance is created with the object and
 * reused on every composition. Callers pass these values wherever a slot expects `@Composable ()
 * -> Unit` or a scoped variant. Only the help panel refers to another member, and it does so at
 * composition time.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R

object ConnectScreenSlots {
  /**
   * Text lambdas resolve their string through stringResource when they compose, so the shared
   * instance follows the current locale and configuration.
   */
  internal val usernameLabel: @Composable () -> Unit = @Composable {
    Text(
      text = stringResource(R.string.github_username_label)
    )
  }
  internal val usernameHint: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.github_username_hint)
    )
  }
  /**
   * contentDescription is null, so accessibility services skip this icon, and the nearby label
   * text carries the meaning.
   */
  internal val usernameIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Person,
      contentDescription = null
    )
  }
  internal val tokenLabel: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.pat_label)
    )
  }
  internal val tokenHint: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.pat_hint)
    )
  }
  internal val tokenIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Key,
      contentDescription = null
    )
  }
  /**
   * The RowScope receiver lets this fill a Row-based slot. The 15.dp icon and 5.dp gap match the
   * next row, and maxLines 1 with Ellipsis cuts off long translations instead of wrapping them.
   */
  internal val getUsernameButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
      contentDescription = null,
      modifier = Modifier.size(15.dp)
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
      text = stringResource(R.string.get_username_button),
      style = MaterialTheme.typography.labelMedium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
  internal val getTokenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Key,
      contentDescription = null,
      modifier = Modifier.size(15.dp)
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
      text = stringResource(R.string.get_token_button),
      style = MaterialTheme.typography.labelMedium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
  /**
   * A larger 18.dp icon, an 8.dp gap and SemiBold text set this row apart from the two 15.dp rows.
   * It sets no overflow, so text that does not fit on its one line is clipped, not ellipsized.
   */
  internal val createCloudRepoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.AddCircleOutline,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = stringResource(R.string.create_cloud_repo_button),
      fontWeight = FontWeight.SemiBold,
      maxLines = 1
    )
  }
  /**
   * The 12.dp padding keeps the text off the rounded edges of the Surface that hosts it below.
   */
  internal val securityDisclosure: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.security_disclosure),
      modifier = Modifier.padding(12.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
  }
  /**
   * The AnimatedVisibilityScope receiver means AnimatedVisibility shows and hides this whole
   * Column as one unit, with 8.dp between its children.
   */
  internal val securityGuidePanel: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.padding(top = 12.dp)
    ) {
      // The three steps are one literal with newline separators, shown as a single Text rather
      // than read from resources.
      Text(
        text = "1. Tap 'Create Cloud Repo' to create your private TMHMOD-cloud repository.\n2. Tap 'Get Token' and generate a Fine-Grained or Classic token with Contents (Read & Write) and Metadata (Read-only).\n3. Enter your GitHub Username and Secret Token above, then tap Login.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface
      )
      // The shared lambda is read when this composes, after the object is fully initialized, so
      // declaration order here does not matter. The 0.72 alpha lets the background show through.
      Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f),
        content = securityDisclosure
      )
    }
  }
}
