/*
 * The announcement UI: which announcements show and in what order, the style of each severity,
 * a compact strip that opens the review, and a showcase dialog that presents one announcement per
 * page with its image, its action link and a way on to the next one.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.model.AnnouncementSeverity
import com.example.domain.model.VaultAnnouncement
import com.example.ui.theme.BrightRuby
import com.example.ui.theme.DeepCrimson
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusWarningDark
import com.example.ui.theme.StatusWarning

// Keeps the announcements live now and not dismissed, most severe first and newest first within a
// severity. Announcements are for a signed-in user only.
fun filterAndOrderAnnouncements(
    announcements: List<VaultAnnouncement>,
    dismissedIds: Set<String>,
    isAuthenticated: Boolean,
): List<VaultAnnouncement> {
    if (!isAuthenticated) return emptyList()
    val now = System.currentTimeMillis()
    return announcements
        .filter { it.isVisibleAt(now) && it.dismissalKey !in dismissedIds }
        .sortedWith(
            compareByDescending<VaultAnnouncement> { it.severity.ordinal }
                .thenByDescending { maxOf(it.updatedAt, it.createdAt) },
        )
}

internal fun announcementVisualStyle(severity: AnnouncementSeverity): AnnouncementVisualStyle =
    when (severity) {
        AnnouncementSeverity.OFFER -> AnnouncementVisualStyle(severity.name, BrightRuby, DeepCrimson, Icons.Rounded.Campaign)
        AnnouncementSeverity.WARNING -> AnnouncementVisualStyle(severity.name, StatusWarningDark, StatusWarning, Icons.Rounded.Warning)
        AnnouncementSeverity.CRITICAL -> AnnouncementVisualStyle(severity.name, StatusError, DeepCrimson, Icons.Rounded.ErrorOutline)
    }

// One row naming the first announcement and how many there are; a tap opens the review.
@Composable
fun AnnouncementSummaryStrip(
    announcements: List<VaultAnnouncement>,
    onReviewAll: () -> Unit,
) {
    val first = announcements.firstOrNull() ?: return
    val style = announcementVisualStyle(first.severity)
    GlassSurfaceCard(
        modifier = Modifier.clickable(onClick = onReviewAll).testTag("announcement_summary_strip"),
        accentGlow = style.accent,
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(style.icon, contentDescription = null, tint = style.accent)
            Text(
                text = first.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            VaultStatusPill(text = "${announcements.size}", dotColor = style.accent)
            Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = null)
        }
    }
}

// Shows one announcement; index is one-based. The action button hands over the action link,
// the arrow moves on while more follow, and the close button dismisses.
@Composable
fun AnnouncementShowcaseDialog(
    announcement: VaultAnnouncement,
    index: Int,
    total: Int,
    onNext: () -> Unit,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val style = announcementVisualStyle(announcement.severity)
    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("announcement_showcase_dialog"),
        accentGlow = style.accent,
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            if (announcement.hasValidImageUrl) {
                AnnouncementImage(imageUrl = announcement.imageUrl, contentDescription = announcement.title)
            }
            ShowcaseChrome(
                onDismiss = onDismiss,
                scrimAlpha = if (announcement.hasValidImageUrl) 0.5f else 0f,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaultStatusPill(text = style.label, dotColor = style.accent)
            Text("$index / $total", style = MaterialTheme.typography.labelMedium)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(style.icon, contentDescription = null, tint = style.accent)
            Text(
                text = announcement.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = announcement.message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        ) {
            if (announcement.hasValidActionButton) {
                PremiumSecondaryButton(
                    onClick = { onAction(announcement.actionUrl) },
                    height = 42.dp,
                    modifier = Modifier.testTag("announcement_action_button"),
                ) {
                    Text(announcement.actionButtonText, fontWeight = FontWeight.SemiBold)
                }
            }
            if (index < total) {
                PremiumGradientButton(
                    onClick = onNext,
                    height = 42.dp,
                    modifier = Modifier.testTag("announcement_next_button"),
                ) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = null)
                }
            }
        }
    }
}
