/*
 * Holds fixed pieces of composable UI content for a sync screen: button labels, lazy-list section
 * headers, a restore action label and an empty-history card. Each piece is a lambda stored once in
 * a nested object, so every composition reuses the same instance instead of building a new one.
 * None of them read or keep state. The receiver type of each lambda decides where it can be used:
 * a Row slot, a lazy-list item or a Column-based card body.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassSurfaceCard

internal object ComposableSingletonsSyncScreen {
    /**
     * The lambdas are mutable vars, so assigning a new one changes the content for every later
     * composition that reads it.
     */
    internal object SyncScreenParts {
        /**
         * The RowScope receiver means this label can only run inside a Row-scoped content slot.
         * Its text takes its color from the surrounding slot.
         */
        var retryAllLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Retry All", style = MaterialTheme.typography.labelMedium)
        }
        var dismissLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Dismiss", color = MaterialTheme.colorScheme.primary)
        }
        /**
         * The LazyItemScope receiver lets this header be passed as a lazy-list item. The 4.dp
         * spacer above the row separates it from the previous item.
         */
        var recentlyDeletedHeader: @Composable LazyItemScope.() -> Unit = {
                Spacer(modifier = Modifier.height(4.dp))

                // Recovery Section (Recently Deleted)
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes screen readers skip this icon, because the
                    // title text next to it already names the section.
                    Icon(Icons.Rounded.DeleteOutline, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Recently Deleted (Git Recovery)",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        /**
         * Unlike the section header icons, this one has its own description, so screen readers
         * announce both it and the label. The 16.dp size keeps it in scale with the labelMedium
         * text.
         */
        var restoreButtonContent: @Composable RowScope.() -> Unit = {
                                      Icon(
                                Icons.Rounded.Restore,
                                "Restore deleted file",
                                Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Restore", style = MaterialTheme.typography.labelMedium)
            }
        var commitTimelineHeader: @Composable LazyItemScope.() -> Unit = {
                Spacer(modifier = Modifier.height(4.dp))

                // Commit Timeline / History
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.History, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Repository Commit Timeline",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        /**
         * The ColumnScope receiver matches the content parameter of GlassSurfaceCard, as required
         * by noCommitHistoryCard.
         */
        var noCommitHistoryText: @Composable (ColumnScope.() -> Unit) = {
                    Text(
                        text = "No commit history available yet.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
        /**
         * noCommitHistoryText is read when this item composes, not when the object is created, so reassigning
         * noCommitHistoryText also changes this card.
         */
        var noCommitHistoryCard: @Composable LazyItemScope.() -> Unit = {
            // Empty-history card reuses the shared content lambda above
            GlassSurfaceCard(
                contentPadding = PaddingValues(16.dp),
                content = noCommitHistoryText
            )
        }
        /**
         * This header has no icon row, so its title starts flush at the start edge, not indented
         * like the other headers.
         */
        var activityLogHeader: @Composable LazyItemScope.() -> Unit = {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Recent Activity Log",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
    }
}
