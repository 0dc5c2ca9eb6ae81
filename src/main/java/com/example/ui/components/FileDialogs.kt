/*
 * Renders the vault's modal dialogs for creating folders and text files, renaming and deleting
 * items, showing file details, and a bottom sheet listing an item's revisions. Each input dialog
 * keeps only its own text in remembered state, enables its confirm button from
 * FileTypeUtils.isValidVaultEntryName, and reports the trimmed result through a callback. Confirm
 * callbacks never call onDismiss, so the caller performs the operation and decides when to stop
 * composing the dialog. FileInfoDialog and FileHistorySheet hold no state of their own and redraw
 * from the checksum, loading flag and commit list the caller passes in.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NoteAdd
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.model.CommitEntry
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.VaultItem
import com.example.ui.theme.VaultRadii
import com.example.ui.theme.brightRuby
import com.example.ui.theme.localVaultColors
import com.example.ui.theme.statusSuccessDark

/**
 * Shows an empty name field and passes the trimmed name to onCreate when the user confirms; Cancel
 * and outside dismissal both go to onDismiss.
 */
@Composable
fun CreateFolderDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // remember has no key, so the typed name survives recomposition but resets to empty each time
    // the dialog leaves and re-enters composition.
    var folderName by remember { mutableStateOf("") }
    val isValid = FileTypeUtils.isValidVaultEntryName(folderName)

    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        accentGlow = brightRuby
    ) {
        // The same status pill heads every dialog in this file except the history sheet.
        VaultStatusPill("TMH MOD CLOUD", brightRuby)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CreateNewFolder, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Text("Create New Folder", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        }
        Text(
            "Folders preserve your directory hierarchy in your private repository.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedTextField(
            value = folderName,
            onValueChange = { folderName = it },
            modifier = Modifier.fillMaxWidth().testTag("create_folder_input"),
            label = { Text("Folder name") },
            singleLine = true,
            shape = RoundedCornerShape(VaultRadii.field),
            colors = vaultOutlinedTextFieldColors()
        )
        // spacedBy with Alignment.End packs both buttons against the right edge with a 10 dp gap.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            PremiumSecondaryButton(onClick = onDismiss) { Text("Cancel") }
            PremiumGradientButton(
                onClick = { onCreate(folderName.trim()) },
                modifier = Modifier.testTag("create_folder_confirm"),
                enabled = isValid,
                height = 42.dp
            ) { Text("Create Folder") }
        }
    }
}

/**
 * Collects a file name and free-form body and passes both to onCreate; only the name is validated.
 */
@Composable
fun CreateTextFileDialog(onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    // Prefilled so the confirm button can be enabled as soon as the dialog opens, provided the
    // validator accepts this name.
    var fileName by remember { mutableStateOf("notes.txt") }
    var content by remember { mutableStateOf("") }
    val isValid = FileTypeUtils.isValidVaultEntryName(fileName)
    // Read once and shared by both fields, so the name and content fields always use identical
    // colours.
    val fieldColors = vaultOutlinedTextFieldColors()

    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        accentGlow = brightRuby
    ) {
        VaultStatusPill("TMH MOD CLOUD", brightRuby)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Rounded.NoteAdd, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Text("New Text File", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        }
        OutlinedTextField(
            value = fileName,
            onValueChange = { fileName = it },
            modifier = Modifier.fillMaxWidth().testTag("create_file_name_input"),
            label = { Text("File name") },
            singleLine = true,
            shape = RoundedCornerShape(VaultRadii.field),
            colors = fieldColors
        )
        // Not single-line: the field grows from 4 to 8 visible lines and scrolls after that. An
        // empty body is allowed because isValid ignores content.
        OutlinedTextField(
            value = content,
            onValueChange = { content = it },
            modifier = Modifier.fillMaxWidth().testTag("create_file_content_input"),
            label = { Text("Content") },
            minLines = 4,
            maxLines = 8,
            shape = RoundedCornerShape(VaultRadii.field),
            colors = fieldColors
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            PremiumSecondaryButton(onClick = onDismiss) { Text("Cancel") }
            PremiumGradientButton(
                onClick = { onCreate(fileName.trim(), content) },
                modifier = Modifier.testTag("create_file_confirm"),
                enabled = isValid,
                height = 42.dp
            ) { Text("Create File") }
        }
    }
}

/**
 * Edits an existing item's name in place, prefilled with the current name.
 */
@Composable
fun RenameItemDialog(item: VaultItem, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // Keyed on item, so if the caller swaps in a different item while the dialog is shown, the
    // field resets to that item's name instead of keeping stale text.
    var newName by remember(item) { mutableStateOf(item.name) }
    // Rejects unchanged names after trimming. For example, with item.name "a.txt", typing " a.txt
    // " trims to "a.txt" and keeps the button disabled, while "b.txt" enables it, provided the
    // validator passes.
    val isValid = FileTypeUtils.isValidVaultEntryName(newName) && newName.trim() != item.name

    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        accentGlow = brightRuby
    ) {
        VaultStatusPill("TMH MOD CLOUD", brightRuby)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.DriveFileRenameOutline, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // Only the title depends on isDirectory; the same validation and callback apply to
            // files and folders.
            Text(
                text = if (item.isDirectory) "Rename Folder" else "Rename File",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        OutlinedTextField(
            value = newName,
            onValueChange = { newName = it },
            modifier = Modifier.fillMaxWidth().testTag("rename_input"),
            label = { Text("New name") },
            singleLine = true,
            shape = RoundedCornerShape(VaultRadii.field),
            colors = vaultOutlinedTextFieldColors()
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            PremiumSecondaryButton(onClick = onDismiss) { Text("Cancel") }
            PremiumGradientButton(
                onClick = { onRename(newName.trim()) },
                modifier = Modifier.testTag("rename_confirm"),
                enabled = isValid,
                height = 42.dp
            ) { Text("Save Rename") }
        }
    }
}

/**
 * Confirms deletion of one or more items. onConfirm takes no arguments, so the caller must still
 * hold the same items list when it acts.
 */
@Composable
fun DeleteConfirmDialog(items: List<VaultItem>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Any single directory in the selection switches the body text to the recursive warning.
    val containsFolders = items.any { it.isDirectory }
    // Title choice: one folder gives the recursive title, one file quotes its name (for example
    // "Delete 'a.txt'?"), and three items give "Delete 3 Selected Items?". An empty list falls to
    // the count branch and reads "Delete 0 Selected Items?"; items.first() is only reached when
    // the size is exactly 1.
    val title = if (items.size == 1) {
        if (items.first().isDirectory) {
            "Delete Folder Recursively?"
        } else {
            "Delete '${items.first().name}'?"
        }
    } else {
        "Delete ${items.size} Selected Items?"
    }

    // The chosen sentence ends with a space so the fixed recovery sentence appended after it reads
    // as separate text.
    val body = "${if (containsFolders) "Folders and all nested files inside them will be removed in a new commit. " else "Selected file(s) will be removed from the active branch. "}Previous states remain recoverable via Sync & Recovery."

    PremiumDialogSurface(
        onDismissRequest = onDismiss,
        accentGlow = MaterialTheme.colorScheme.error
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            VaultStatusPill("TMH MOD CLOUD", brightRuby)
            VaultStatusPill("DELETE CONFIRMATION", MaterialTheme.colorScheme.error)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.Warning,
                contentDescription = "Delete warning",
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(26.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            PremiumSecondaryButton(onClick = onDismiss) { Text("Cancel") }
            // There is no enabled flag, so the button is always clickable, even for an empty list.
            PremiumDangerButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("delete_confirm_button"),
                height = 42.dp
            ) { Text("Delete Permanently") }
        }
    }
}

/**
 * Displays metadata for one item and optionally drives a SHA-256 check. The caller supplies
 * onComputeChecksum, sets isComputingChecksum while the work runs, and then passes the digest in
 * sha256Hex. Once a non-null digest arrives, the verify button disappears and the digest row
 * appears.
 */
@Composable
fun FileInfoDialog(
    item: VaultItem,
    sha256Hex: String? = null,
    isComputingChecksum: Boolean = false,
    onComputeChecksum: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    PremiumDialogSurface(onDismissRequest = onDismiss, accentGlow = brightRuby) {
        VaultStatusPill("TMH MOD CLOUD • FILE DETAILS", brightRuby)
        Row(verticalAlignment = Alignment.CenterVertically) {
            FileTypeBadge(category = item.category, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name column take the space left after the badge and the trailing
            // icon.
            Column(Modifier.weight(1f)) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The MIME type is derived from the file name only, not from the file's contents.
                Text(
                    if (item.isDirectory) "Directory" else FileTypeUtils.mimeTypeFor(item.name),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Icon(
                Icons.Rounded.Info,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
        HorizontalDivider(color = localVaultColors.current.glassBorder)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty path is shown as "/".
            InfoRow("Path", item.path.ifEmpty { "/" })
            InfoRow("Type", if (item.isDirectory) "Folder" else item.category.name)
            // Extension, size and editability rows apply only to files, because folders have no
            // meaningful values for them.
            if (!item.isDirectory) {
                // The extension is upper-cased, so "png" shows as "PNG", and an empty extension
                // shows as "None".
                InfoRow("Extension", item.extension.uppercase().ifEmpty { "None" })
                InfoRow("Size", FileTypeUtils.formatBytes(item.sizeBytes))
                InfoRow("Editable Text", if (FileTypeUtils.isTextEditableCategory(item.category)) "Yes (UTF-8)" else "Binary / Read-only")
            }
            // The blob SHA is cut to its first 16 characters; the ellipsis is appended whatever
            // the length.
            if (item.sha.isNotBlank()) InfoRow("Blob SHA", item.sha.take(16) + "…")
            // Shows the head and tail of the digest. A 64-character hex string becomes 16
            // characters, an ellipsis, then the last 8 characters, 25 in all.
            if (!sha256Hex.isNullOrBlank()) InfoRow("SHA-256", sha256Hex.take(16) + "…" + sha256Hex.takeLast(8))
            InfoRow("Last Synced", formatTimestamp(item.lastSyncedAt))
            // A value of zero or less hides the row, while Last Synced is always shown.
            if (item.lastOpenedAt > 0L) InfoRow("Last Opened", formatTimestamp(item.lastOpenedAt))
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button needs a file, a callback and a null digest. A blank but non-null
            // sha256Hex hides both this button and the SHA-256 row above.
            if (!item.isDirectory && onComputeChecksum != null && sha256Hex == null) {
                PremiumSecondaryButton(
                    onClick = onComputeChecksum,
                    enabled = !isComputingChecksum,
                    height = 40.dp
                ) {
                    if (isComputingChecksum) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                        Text("Verifying…", style = MaterialTheme.typography.labelMedium)
                    } else {
                        Icon(
                            Icons.Rounded.VerifiedUser,
                            contentDescription = null,
                            tint = statusSuccessDark,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Verify SHA-256", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // Done only calls onDismiss, the same path as dismissing the dialog from outside.
            PremiumGradientButton(onClick = onDismiss, height = 40.dp) { Text("Done") }
        }
    }
}

/**
 * Lays out one label and value pair with the label on the left and the value pushed to the right
 * edge.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        // Long values such as deep paths are cut to one line with a trailing ellipsis instead of
        // wrapping.
        Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
    }
}

/**
 * Lists an item's commits in a modal bottom sheet. Swiping the sheet down or tapping the scrim
 * goes to onDismiss, and each row receives onRestore unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileHistorySheet(
    item: VaultItem,
    commits: List<CommitEntry>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onRestore: (String) -> Unit
) {
    // Read once per composition and reused for the sheet container and the divider colour.
    val vaultColors = localVaultColors.current

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = vaultColors.glassElevated,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.History, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        "Version History",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Shows the full path rather than the name. An empty path renders as blank
                    // text here, unlike the "/" fallback in FileInfoDialog.
                    Text(
                        item.path,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = vaultColors.glassBorder)
            Spacer(Modifier.height(12.dp))

            // Loading takes priority, so a stale commit list is hidden while isLoading is true;
            // the empty message appears only after loading ends with no commits.
            if (isLoading) {
                Row(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else if (commits.isEmpty()) {
                Text(
                    "No revision history found for this item.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 20.dp)
                )
            } else {
                // Bottom padding keeps the last row clear of the sheet's lower edge.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(bottom = 24.dp)) {
                    // Keying by sha keeps row state attached to the right commit when the list
                    // changes. Lazy lists reject duplicate keys, so each commit sha must be
                    // unique. A single contentType lets every row reuse the same composition
                    // slots.
                    items(commits, key = { it.sha }, contentType = { "commit_history" }) { commit ->
                        FileHistoryItem(commit, item, onRestore)
                    }
                }
            }
        }
    }
}

/**
 * One revision row: the commit message, its author and date, the short SHA, and a Restore button
 * that passes the commit's SHA to onRestore.
 */
@Composable
private fun FileHistoryItem(commit: CommitEntry, item: VaultItem, onRestore: (String) -> Unit) {
    GlassSurfaceCard(contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    commit.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${commit.authorName} • ${commit.dateIso}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    commit.sha.take(7),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(Modifier.width(12.dp))
            PremiumSecondaryButton(onClick = { onRestore(commit.sha) }, height = 36.dp) { Text("Restore") }
        }
    }
}
