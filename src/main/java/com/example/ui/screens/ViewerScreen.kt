/*
 * Shows one vault file from ViewerViewModel: a spinner while it loads, the error with Retry, text
 * with find next/previous (or an editor while editing), an image drawn by Coil from the local copy,
 * an archive's entries, or for any binary file the offer to save it or open it with another app.
 * Editing follows the policy's text-editor flag; saving asks for confirmation, and leaving with
 * unsaved changes asks to keep editing or discard.
 */
package com.example.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.example.domain.model.FileCategory
import com.example.domain.model.FileTypeUtils
import com.example.ui.components.VaultAtmosphereBackground
import com.example.ui.components.VaultDialogueNoticeDialog
import com.example.ui.viewmodel.ViewerViewModel
import kotlinx.coroutines.launch

/** Authority of the FileProvider declared in the manifest; its paths are res/xml/file_paths.xml. */
const val VAULT_FILE_PROVIDER_AUTHORITY = "com.example.fileprovider"

@Composable
fun ViewerScreen(
    viewModel: ViewerViewModel,
    remotePath: String,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val policySnapshot by viewModel.policySnapshot.collectAsStateWithLifecycle()
    val dialogueNotice by viewModel.dialogueNotice.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var showSaveConfirm by remember { mutableStateOf(false) }
    var showDiscardGuard by remember { mutableStateOf(false) }

    LaunchedEffect(remotePath) { viewModel.loadFile(remotePath) }
    LaunchedEffect(Unit) { viewModel.messages.collect(ViewerSnackbarCollector(snackbarHostState)) }

    val item = uiState.item
    val isText = item != null && !uiState.isBinaryContent
    val canEdit = isText && policySnapshot.features.textEditorEnabled
    val leave: () -> Unit = { if (uiState.hasUnsavedChanges) showDiscardGuard = true else onBack() }
    BackHandler(enabled = uiState.hasUnsavedChanges) { showDiscardGuard = true }

    val saveToDeviceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        if (uri != null) viewModel.downloadCurrentFile(uri)
    }
    val openWith: () -> Unit = {
        val file = uiState.localFile
        if (file != null && item != null) {
            val uri = FileProvider.getUriForFile(context, VAULT_FILE_PROVIDER_AUTHORITY, file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, FileTypeUtils.mimeTypeFor(item.name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                scope.launch { NoCompatibleAppSnackbar(snackbarHostState).invoke(this) }
            }
        }
    }

    VaultAtmosphereBackground {
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            topBar = {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = leave) { BackIcon() }
                    Text(
                        text = item?.name ?: remotePath.substringAfterLast('/'),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    if (uiState.isEditMode) {
                        IconButton(onClick = viewModel::cancelEdit) { CancelEditIcon() }
                    } else if (canEdit) {
                        IconButton(onClick = EnterEditModeFunction(viewModel)) { EditIcon() }
                    }
                    if (item != null) {
                        IconButton(onClick = { saveToDeviceLauncher.launch(item.name) }) { SaveToDeviceIcon() }
                    }
                }
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                when {
                    uiState.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    uiState.errorMessage != null -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(uiState.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                        Button(onClick = { viewModel.loadFile(remotePath) }) { RetryButtonText() }
                    }
                    uiState.isEditMode -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = uiState.editedText,
                            onValueChange = EditedTextChangeFunction(viewModel),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        )
                        Button(
                            onClick = { showSaveConfirm = true },
                            enabled = uiState.hasUnsavedChanges && !uiState.isSaving,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        ) { SaveAndCommitButtonText() }
                    }
                    isText -> TextWithFind(viewModel)
                    item != null -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            if (item.category == FileCategory.IMAGE) {
                                AsyncImage(
                                    model = uiState.localFile,
                                    contentDescription = item.name,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else if (uiState.archiveEntries.isNotEmpty()) {
                                LazyColumn(Modifier.fillMaxSize()) {
                                    items(uiState.archiveEntries, key = { it.name }) { entry ->
                                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                            Text(entry.name, modifier = Modifier.weight(1f))
                                            Text(FileTypeUtils.formatBytes(entry.uncompressedSize))
                                        }
                                    }
                                }
                            } else {
                                Text(
                                    FileTypeUtils.formatBytes(item.sizeBytes),
                                    modifier = Modifier.align(Alignment.Center)
                                )
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Button(onClick = { saveToDeviceLauncher.launch(item.name) }, modifier = Modifier.weight(1f)) {
                                SaveFileButton()
                            }
                            OutlinedButton(onClick = openWith, modifier = Modifier.weight(1f)) { OpenWithButton() }
                        }
                    }
                }
            }
        }
    }

    if (showSaveConfirm && item != null) {
        AlertDialog(
            onDismissRequest = { showSaveConfirm = false },
            text = { Text(item.path) },
            confirmButton = {
                Button(onClick = { showSaveConfirm = false; viewModel.saveChanges() }) { SaveAndCommitButtonText() }
            },
            dismissButton = { TextButton(onClick = { showSaveConfirm = false }) { CancelButtonText() } }
        )
    }
    if (showDiscardGuard) {
        AlertDialog(
            onDismissRequest = { showDiscardGuard = false },
            text = { Text(item?.path.orEmpty()) },
            confirmButton = {
                Button(
                    onClick = { showDiscardGuard = false; viewModel.cancelEdit(); onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { DiscardButtonText() }
            },
            dismissButton = { TextButton(onClick = { showDiscardGuard = false }) { KeepEditingButtonText() } }
        )
    }
    dialogueNotice?.let { notice ->
        VaultDialogueNoticeDialog(notice = notice, onDismiss = viewModel::dismissDialogueNotice)
    }
}

/** The loaded text with its find bar; every match is marked, the active one stronger and scrolled to. */
@Composable
private fun TextWithFind(viewModel: ViewerViewModel) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val scrollState = rememberScrollState()
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val matches = uiState.searchMatchOffsets
    val queryLength = uiState.textSearchQuery.length
    LaunchedEffect(uiState.activeMatchIndex, matches, layout) {
        val offset = matches.getOrNull(uiState.activeMatchIndex) ?: return@LaunchedEffect
        layout?.let { scrollState.animateScrollTo(it.getLineTop(it.getLineForOffset(offset)).toInt()) }
    }
    val highlight = MaterialTheme.colorScheme.primary
    val annotated = remember(uiState.textContent, matches, uiState.activeMatchIndex, highlight) {
        buildAnnotatedString {
            append(uiState.textContent)
            matches.forEachIndexed { index, start ->
                val alpha = if (index == uiState.activeMatchIndex) 0.7f else 0.25f
                addStyle(SpanStyle(background = highlight.copy(alpha = alpha)), start, start + queryLength)
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = uiState.textSearchQuery,
                onValueChange = SearchQueryChangeFunction(viewModel),
                placeholder = { FindInFileText() },
                leadingIcon = { SearchIcon() },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            if (matches.isNotEmpty()) Text("${uiState.activeMatchIndex + 1}/${matches.size}")
            IconButton(onClick = PrevSearchMatchFunction(viewModel)) { PreviousMatchIcon() }
            IconButton(onClick = NextSearchMatchFunction(viewModel)) { NextMatchIcon() }
        }
        SelectionContainer(Modifier.weight(1f).verticalScroll(scrollState)) {
            Text(
                annotated,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                onTextLayout = { layout = it }
            )
        }
    }
}
