/*
 * Renders one pending operation as a row for a column-based list: a warning icon, then a title
 * built from the operation type and source path, an optional error line, and a "Limpiar" button.
 * All shown values come from the captured entity, and the button hands the operation's identifiers
 * back to the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * Implements the composable column-scope lambda type, so an instance can be passed wherever such
 * content is expected while carrying the view model and entity it needs.
 */
private class PendingOpContent(
    private val viewModel: SyncViewModel,
    private val op: PendingOpEntity,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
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
                            // Both the operation id and its job id are passed, so the view model
                            // receives the job context along with the operation.
                            TextButton(
                                onClick = { viewModel.dismissPendingOpError(op.id, op.jobId) }
                            ) { Text("Limpiar") }
                        }
    }
}
