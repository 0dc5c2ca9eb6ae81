/*
 * Renders one pending operation as a row for a column-based list: a warning icon, then a title
 * built from the operation type and source path, an optional error line, and a "Dismiss" button.
 * All shown values come from the entity, and the button hands the operation's id back to the view
 * model.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.PendingOpEntity
import com.example.ui.theme.statusWarningDark
import com.example.ui.viewmodel.SyncViewModel

@Composable
internal fun PendingOpContent(
    viewModel: SyncViewModel,
    op: PendingOpEntity,
) {
        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.WarningAmber,
                                contentDescription = null,
                                tint = statusWarningDark
                            )
                            Spacer(Modifier.width(10.dp))
                            // The weight of 1 gives the text column all width the icon, spacer and
                            // button leave, so a long source path wraps instead of pushing the
                            // button off the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "${op.opType}: ${op.sourcePath}",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // A null error message draws no second line, leaving only the
                                // title.
                                op.errorMessage?.let { err ->
                                    Text(
                                        text = err,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            TextButton(
                                onClick = { viewModel.dismissPending(op.id) },
                                content = ComposableSingletonsSyncScreen.SyncScreenParts.dismissLabel
                            )
                        }
}
