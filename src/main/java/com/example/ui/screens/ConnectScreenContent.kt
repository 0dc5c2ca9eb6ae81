/*
 * Builds the connect screen as a scrolling column, capped in width and drawn inside the caller's
 * box. The column holds a hero banner, an optional maintenance card and announcement strip read
 * from the policy snapshot, the connection card, and a collapsible token-scope guide. All state
 * belongs to the caller and arrives as State or MutableState holders, which are read and written
 * only through small helper functions. The announcement strip and a showcase dialog share
 * reviewNoticeIndex: review-all sets it to 0, and the dialog stays open while that index is inside
 * the filtered list. When the view model holds a dialogue notice, a second dialog appears over the
 * screen.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BuildCircle
import androidx.compose.material.icons.rounded.EnhancedEncryption
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultAnnouncement
import com.example.domain.model.VaultDialogueNotice
import com.example.ui.components.AnnouncementShowcaseDialog
import com.example.ui.components.AnnouncementSummaryStrip
import com.example.ui.components.GlassSurfaceCard
import com.example.ui.components.VaultDialogueNoticeDialog
import com.example.ui.components.VaultStatusPill
import com.example.ui.components.filterAndOrderAnnouncements
import com.example.ui.theme.BrightRuby
import com.example.ui.theme.DeepCrimson
import com.example.ui.theme.ObsidianBlack
import com.example.ui.theme.StatusSuccessDark
import com.example.ui.theme.StatusWarningDark
import com.example.ui.theme.VaultExtendedColors
import com.example.ui.theme.VaultRadii
import com.example.ui.viewmodel.ConnectUiState
import com.example.ui.viewmodel.ConnectViewModel

// Lays out the vault hero banner, the maintenance notice, the announcement strip,
// the connection card, the security guide card and the dialogs shown over them.
@Composable
fun BoxScope.ConnectScreenContent(
    context: Context,
    vaultColors: VaultExtendedColors,
    policySnapshot: State<UserPolicySnapshot>,
    reviewNoticeIndex: MutableState<Int>,
    viewModel: ConnectViewModel,
    onConnected: () -> Unit,
    state: State<ConnectUiState>,
    showSecurityGuide: MutableState<Boolean>,
    dialogueNotice: State<VaultDialogueNotice?>,
) {
    // The full-size box with TopCenter alignment keeps the width-capped column centred
    // horizontally on wide screens and pinned to the top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize, so the fill is limited to 560dp at most. The inset and
        // content paddings come after verticalScroll, so they sit inside the scrolled content and
        // scroll away with it instead of staying fixed.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Branded hero banner
            val heroShape = RoundedCornerShape(VaultRadii.hero)
            // The banner is clipped and bordered with the same shape, so the cropped image's
            // corners match the outline drawn over them.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clip(heroShape)
                    .border(1.dp, vaultColors.glassBorder, heroShape),
            ) {
                // Crop scales the image to cover the full 190dp-high box and trims whatever
                // overflows, so the banner never shows empty bands.
                Image(
                    painter = painterResource(id = R.drawable.img_vault_hero),
                    contentDescription = "NOVA CLOUD encrypted storage banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Drawn after the image, so it lies on top of it. The scrim darkens from 25% to
                // 94% black going down, which keeps the white title text at the bottom readable
                // over any part of the image.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    ObsidianBlack.copy(alpha = 0.25f),
                                    ObsidianBlack.copy(alpha = 0.94f),
                                ),
                            ),
                        ),
                )
                // Sits in the top-end corner of the banner, clear of the title block anchored at
                // the bottom start.
                VaultStatusPill(
                    text = "V5.0 • NOVA MOD CLOUD",
                    dotColor = BrightRuby,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(14.dp),
                    containerColor = ObsidianBlack.copy(alpha = 0.78f),
                    textColor = Color.White,
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(20.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The emblem tile uses one 14dp rounded shape for both clip and border, so
                        // the translucent gradient and its outline line up.
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    Brush.linearGradient(
                                        listOf(
                                            DeepCrimson.copy(alpha = 0.35f),
                                            BrightRuby.copy(alpha = 0.25f),
                                        ),
                                    ),
                                )
                                .border(
                                    1.dp,
                                    BrightRuby.copy(alpha = 0.55f),
                                    RoundedCornerShape(14.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.EnhancedEncryption,
                                contentDescription = "NOVA CLOUD emblem",
                                modifier = Modifier.size(26.dp),
                                tint = Color.White,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            // The app name and tagline come from string resources, unlike the
                            // hard-coded banner texts around them.
                            Text(
                                text = stringResource(R.string.app_name),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                            )
                            Text(
                                text = stringResource(R.string.tagline),
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFD6DAE3),
                            )
                        }
                    }
                }
            }

            // Global maintenance mode warning
            if (readPolicySnapshot(policySnapshot).maintenance.enabled) {
                // Shown only when the snapshot's maintenance flag is set. The snapshot is read
                // again at each use rather than held in a local.
                GlassSurfaceCard(
                    elevated = true,
                    accentGlow = StatusWarningDark,
                    contentPadding = PaddingValues(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Rounded.BuildCircle,
                            contentDescription = "Maintenance mode notice",
                            tint = StatusWarningDark,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank title, even one made only of spaces, falls back to the
                            // default heading, so the card never shows an empty title line.
                            Text(
                                text = readPolicySnapshot(policySnapshot).maintenance.title.ifBlank { "Scheduled Maintenance" },
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // The message line is left out entirely when blank, so no empty text
                            // row adds height under the title.
                            if (readPolicySnapshot(policySnapshot).maintenance.message.isNotBlank()) {
                                Text(
                                    text = readPolicySnapshot(policySnapshot).maintenance.message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }

            // Announcement summary strip
            val announcements = readPolicySnapshot(policySnapshot).announcements
            // Keyed on the announcements list, so filtering and ordering run again only when that
            // list changes, not on every recomposition. Nothing is passed as dismissed and the
            // user is treated as authenticated, so only the filter's other rules remove entries.
            val visibleAnnouncements = remember(announcements) {
                filterAndOrderAnnouncements(
                    announcements = readPolicySnapshot(policySnapshot).announcements,
                    dismissedIds = emptySet(),
                    isAuthenticated = true,
                )
            }
            // With no visible announcements the strip is skipped completely. Its review-all action
            // sets the shared index to 0, which opens the showcase dialog further down on the
            // first entry.
            if (visibleAnnouncements.isNotEmpty()) {
                AnnouncementSummaryStrip(
                    announcements = visibleAnnouncements,
                    onReviewAll = { writeReviewNoticeIndex(reviewNoticeIndex, 0) },
                )
            }

            // Main Connection Glass Card
            GlassSurfaceCard(
                elevated = true,
                accentGlow = BrightRuby,
                contentPadding = PaddingValues(20.dp),
            ) {
                // The connection card gets the view model, context, callback and state object
                // directly and lays out its own content inside the highlighted glass surface.
                connectScreenCard(
                    viewModel = viewModel,
                    onConnected = onConnected,
                    context = context,
                    state = state,
                )
            }

            // Scopes info details & guide card
            GlassSurfaceCard(contentPadding = PaddingValues(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Security,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Recommended Token Scopes & Security",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // Each tap flips the shared flag by reading its current value and writing the
                    // opposite. The label and the arrow icon below read the same flag, so they
                    // switch together: Guide with a down arrow when closed, Hide with an up arrow
                    // when open.
                    TextButton(
                        onClick = { writeShowSecurityGuide(showSecurityGuide, !readShowSecurityGuide(showSecurityGuide)) },
                        modifier = Modifier.testTag("toggle_security_guide"),
                    ) {
                        Text(if (readShowSecurityGuide(showSecurityGuide)) "Hide" else "Guide")
                        Icon(
                            imageVector = if (readShowSecurityGuide(showSecurityGuide)) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            contentDescription = null,
                        )
                    }
                }

                // This hint stays visible whether or not the guide is expanded.
                Text(
                    text = "Create your private ${RepoUrlParser.FIXED_CLOUD_REPO_NAME} repository and use a token with Contents (Read & Write) access.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The guide steps are composed only while the flag is true, and they animate in
                // and out as it changes.
                AnimatedVisibility(visible = readShowSecurityGuide(showSecurityGuide)) {
                    securityGuideContent()
                }
                AnimatedVisibility(
                    visible = readShowSecurityGuide(showSecurityGuide),
                    content = ConnectScreenSlots.securityGuidePanel,
                )
            }
        }
    }

    val announcements = readPolicySnapshot(policySnapshot).announcements
    // This list is built with the same arguments as the strip's list, so an index set from the
    // strip refers to the same entry here. It is also remembered separately at this call site with
    // the same key.
    val visibleAnnouncements = remember(announcements) {
        filterAndOrderAnnouncements(
            announcements = readPolicySnapshot(policySnapshot).announcements,
            dismissedIds = emptySet(),
            isAuthenticated = true,
        )
    }
    // The dialog appears only when the index is a valid position in the list. For example, with 3
    // visible announcements an index of 0, 1 or 2 opens it, while 3, a negative value or an empty
    // list shows nothing. Moving the index out of range is therefore what closes the dialog.
    if (readReviewNoticeIndex(reviewNoticeIndex) in visibleAnnouncements.indices) {
        // The zero-based index is shown one-based, so index 0 of 3 is presented as 1 of 3.
        AnnouncementShowcaseDialog(
            announcement = visibleAnnouncements[readReviewNoticeIndex(reviewNoticeIndex)],
            index = readReviewNoticeIndex(reviewNoticeIndex) + 1,
            total = visibleAnnouncements.size,
            onNext = remember(visibleAnnouncements) {
                {
                    // Both callbacks are remembered with the list, and also with the context for
                    // onAction, so the lambdas are rebuilt whenever the list changes. They capture
                    // the same MutableState holder for the index, so their updates reach the check
                    // above.
                    advanceReviewNotice(
                        visibleAnnouncements = visibleAnnouncements,
                        reviewNoticeIndex = reviewNoticeIndex,
                    )
                }
            },
            onAction = remember(context, visibleAnnouncements) {
                { actionId: String -> openAnnouncementAction(visibleAnnouncements, context, reviewNoticeIndex, actionId) }
            },
            onDismiss = { writeReviewNoticeIndex(reviewNoticeIndex, -1) },
        )
    }

    // The dialog is composed only while the view model's notice is non-null. Dismissing the notice
    // through the view model is what removes it.
    readDialogueNotice(dialogueNotice)?.let { notice ->
        VaultDialogueNoticeDialog(
            notice = notice,
            onDismiss = remember(viewModel) { DismissDialogueNotice(viewModel) },
            onAction = remember(viewModel) {
                {
                    // Retry first asks the view model to refresh the global policy and then
                    // dismisses the notice, so the dialog closes whether or not the refresh has
                    // finished.
                    viewModel.refreshGlobalPolicy()
                    viewModel.dismissDialogueNotice()
                }
            },
        )
    }
}

/**
 * Emits a 6dp spacer, the three numbered guide steps and a 12dp spacer with no wrapping layout of
 * its own. Where these land depends on the layout that calls it. The last step is tinted with the
 * success colour, while the first two use the muted on-surface colour.
 */
@Composable
private fun securityGuideContent() {
        Spacer(modifier = Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "1. Navigate to your GitHub Settings > Developer Settings > Personal Access Tokens > Tokens (classic).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "2. Under Scopes, select 'repo' (Full control of private repositories) to allow updating the policy.json configuration.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "3. Tokens are stored locally using hardware-backed Android Keystore AES/GCM/NoPadding encryption and wiped instantly on disconnect.",
                style = MaterialTheme.typography.bodySmall,
                color = StatusSuccessDark,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
}

private fun readPolicySnapshot(policySnapshot: State<UserPolicySnapshot>): UserPolicySnapshot = policySnapshot.value

private fun readReviewNoticeIndex(reviewNoticeIndex: MutableState<Int>): Int = reviewNoticeIndex.value

private fun writeReviewNoticeIndex(reviewNoticeIndex: MutableState<Int>, value: Int) {
    reviewNoticeIndex.value = value
}

private fun readShowSecurityGuide(showSecurityGuide: MutableState<Boolean>): Boolean = showSecurityGuide.value

private fun writeShowSecurityGuide(showSecurityGuide: MutableState<Boolean>, value: Boolean) {
    showSecurityGuide.value = value
}

private fun readDialogueNotice(dialogueNotice: State<VaultDialogueNotice?>): VaultDialogueNotice? = dialogueNotice.value

// Moves the showcase to the next announcement; leaving the list closes it.
private fun advanceReviewNotice(
    visibleAnnouncements: List<VaultAnnouncement>,
    reviewNoticeIndex: MutableState<Int>,
) {
    val next = reviewNoticeIndex.value + 1
    reviewNoticeIndex.value = if (next in visibleAnnouncements.indices) next else -1
}

// The showcase hands over the announcement's action link; it opens in the browser and the
// showcase moves on.
private fun openAnnouncementAction(
    visibleAnnouncements: List<VaultAnnouncement>,
    context: Context,
    reviewNoticeIndex: MutableState<Int>,
    actionId: String,
) {
    openExternalUrl(context, actionId)
    advanceReviewNotice(visibleAnnouncements, reviewNoticeIndex)
}
