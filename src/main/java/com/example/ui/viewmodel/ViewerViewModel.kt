/*
 * Drives a single-file viewer screen. loadFile asks the repository for the item and its local
 * copy, then sorts the file on the IO dispatcher into editable text, a zip entry listing or plain
 * binary, and publishes each outcome as a fresh ViewerUiState. Text can be searched
 * case-insensitively and edited, and saveChanges sends the edited text with the item's sha to the
 * repository; on success the edited text becomes the new baseline. Brief outcomes go to messages,
 * while maintenance or suspension errors raise a dialogue notice that stays until it is dismissed.
 * Edit, search and save all read the state left by the last load.
 */
package com.example.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.VaultRepository
import com.example.domain.model.FileCategory
import com.example.domain.model.FileTypeUtils
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultDialogueNotice
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewerViewModel(
    private val repository: VaultRepository
) : ViewModel() {

    /**
     * A load replaces the state as a whole, while every other action patches it with copy.
     */
    private val _uiState = MutableStateFlow(ViewerUiState())
    val uiState = _uiState.asStateFlow()

    // Active policy snapshot
    val policySnapshot = repository.policySnapshot.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = UserPolicySnapshot()
    )

    /**
     * With a buffer of 4, tryEmit never suspends; up to four messages can wait for a slow
     * collector, and once the buffer is full tryEmit returns false and drops the message.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Holds at most one notice, so a new policy error overwrites one that has not been dismissed
     * yet.
     */
    private val _dialogueNotice = MutableStateFlow<VaultDialogueNotice?>(null)
    val dialogueNotice: StateFlow<VaultDialogueNotice?> = _dialogueNotice.asStateFlow()

    fun dismissDialogueNotice() {
        _dialogueNotice.value = null
    }

    /**
     * Only maintenance and suspension errors get a dialogue plus a background policy sync; every
     * other error becomes a one-off message.
     */
    private fun handleVaultError(error: VaultError) {
        if (error is VaultError.MaintenanceActive || error is VaultError.AccountSuspended) {
            // show dialogue and trigger firebase sync
            viewModelScope.launch {
                // runCatching keeps a failing sync inside this coroutine, and the dialogue below
                // is set without waiting for the sync to finish.
                runCatching { repository.syncFirebasePolicy() }
            }
            _dialogueNotice.value = VaultDialogueNotice(
                title = if (error is VaultError.AccountSuspended) "Access Suspended" else "Sample Vault Maintenance",
                message = error.userMessage,
                isMaintenance = error is VaultError.MaintenanceActive,
                isError = error is VaultError.AccountSuspended
            )
        } else {
            _messages.tryEmit(error.userMessage)
        }
    }

    /**
     * Loads the file at the given remote path for viewing.
     */
    fun loadFile(remotePath: String) {
        viewModelScope.launch {
            // Starting from a fresh state clears the previous file, edits and search before the
            // new load runs.
            _uiState.value = ViewerUiState(isLoading = true)
            val result = repository.loadFileForViewer(remotePath)
            when (result) {
                is VaultResult.Success -> {
                    val (item, file) = result.data
                    processLoadedFile(item, file)
                }
                is VaultResult.Error -> {
                    _uiState.value = ViewerUiState(isLoading = false, errorMessage = result.error.userMessage)
                }
            }
        }
    }

    /**
     * Runs on IO because hashing, reading and zip inspection all touch the disk; StateFlow values
     * may be set from any thread.
     */
    private suspend fun processLoadedFile(item: VaultItem, file: File) {
        withContext(Dispatchers.IO) {
            // A hashing failure leaves sha256Hex null instead of failing the whole load.
            val sha = runCatching { FileTypeUtils.sha256Hex(file) }.getOrNull()
            val isEditableCategory = FileTypeUtils.isTextEditableCategory(item.category)

            // Text handling needs an editable category and at most 2 * 1024 * 1024 = 2,097,152
            // bytes; a 3 MB text file falls through to the later branches and is shown as binary.
            if (isEditableCategory && file.length() <= FileTypeUtils.MAX_TEXT_PREVIEW_BYTES) {
                val rawBytes = file.readBytes()
                // Content that looks binary is flagged as binary even in an editable category,
                // which also blocks enterEditMode and saveChanges.
                if (FileTypeUtils.isLikelyBinary(rawBytes)) {
                    _uiState.value = ViewerUiState(
                        isLoading = false,
                        item = item,
                        localFile = file,
                        sha256Hex = sha,
                        isBinaryContent = true
                    )
                } else {
                    // editedText starts equal to textContent, so the editor opens on unchanged
                    // content.
                    val text = String(rawBytes, StandardCharsets.UTF_8)
                    _uiState.value = ViewerUiState(
                        isLoading = false,
                        item = item,
                        localFile = file,
                        sha256Hex = sha,
                        isBinaryContent = false,
                        textContent = text,
                        editedText = text
                    )
                }
            } else if (item.category == FileCategory.APK || item.extension == "zip") {
                // APK-category items and zip-extension items get an entry listing, yet are still
                // marked binary, so they can never be edited.
                val zipEntries = FileTypeUtils.inspectZipEntries(file)
                _uiState.value = ViewerUiState(
                    isLoading = false,
                    item = item,
                    localFile = file,
                    sha256Hex = sha,
                    isBinaryContent = true,
                    archiveEntries = zipEntries
                )
            } else {
                _uiState.value = ViewerUiState(
                    isLoading = false,
                    item = item,
                    localFile = file,
                    sha256Hex = sha,
                    isBinaryContent = true
                )
            }
        }
    }

    fun enterEditMode() {
        val current = _uiState.value
        // Keeps edit mode off for binary content and before any file has loaded.
        if (!current.isBinaryContent && current.item != null) {
            // Seeding editedText from textContent discards text left over from an earlier edit
            // session.
            _uiState.update { it.copy(isEditMode = true, editedText = it.textContent) }
        }
    }

    fun cancelEdit() {
        // Puts the editor back to the last loaded or saved text.
        _uiState.update { it.copy(isEditMode = false, editedText = it.textContent) }
    }

    fun onEditedTextChange(value: String) {
        _uiState.update { it.copy(editedText = value) }
    }

    /**
     * Matches are found in textContent, not editedText, and each new query resets the active match
     * to the first one.
     */
    fun onSearchQueryChange(query: String) {
        val content = _uiState.value.textContent
        if (query.isBlank()) {
            _uiState.update { it.copy(textSearchQuery = "", searchMatchOffsets = emptyList(), activeMatchIndex = 0) }
            return
        }

        val matches = mutableListOf<Int>()
        var idx = content.indexOf(query, ignoreCase = true)
        // Collection stops after 500 match offsets.
        while (idx >= 0 && matches.size < 500) {
            matches.add(idx)
            // Resuming after the end of the match keeps matches from overlapping: "aa" in "aaaa"
            // yields offsets 0 and 2.
            idx = content.indexOf(query, startIndex = idx + query.length, ignoreCase = true)
        }

        _uiState.update {
            it.copy(textSearchQuery = query, searchMatchOffsets = matches, activeMatchIndex = 0)
        }
    }

    fun nextSearchMatch() {
        val current = _uiState.value
        val count = current.searchMatchOffsets.size
        if (count == 0) return
        // Wraps around: with 3 matches, index 2 moves to 0.
        _uiState.update { it.copy(activeMatchIndex = (it.activeMatchIndex + 1) % count) }
    }

    fun prevSearchMatch() {
        val current = _uiState.value
        val count = current.searchMatchOffsets.size
        if (count == 0) return
        // Adding count before the modulo keeps the index non-negative: from 0 with 3 matches, (0 -
        // 1 + 3) % 3 = 2.
        _uiState.update { it.copy(activeMatchIndex = (it.activeMatchIndex - 1 + count) % count) }
    }

    fun saveChanges() {
        val current = _uiState.value
        val item = current.item ?: return
        // Ignores a request while a save is already marked in flight and never saves binary
        // content.
        if (current.isSaving || current.isBinaryContent) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val result = repository.saveEditedTextFile(
                item.path,
                current.editedText,
                item.sha
            )
            when (result) {
                is VaultResult.Success -> {
                    val updatedItem = result.data
                    // The hash of the saved text is computed locally as lowercase hex; if that
                    // fails, the previous hash stays in the state.
                    val newSha = withContext(Dispatchers.Default) {
                        runCatching {
                            MessageDigest.getInstance("SHA-256")
                                .digest(current.editedText.toByteArray(StandardCharsets.UTF_8))
                                .joinToString("") { "%02x".format(it) }
                        }.getOrNull()
                    }
                    // The text captured when the save began becomes the new textContent, and the
                    // item returned by the repository replaces the old one, so its path and sha
                    // feed the next save.
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            item = updatedItem,
                            textContent = current.editedText,
                            isEditMode = false,
                            sha256Hex = newSha ?: it.sha256Hex
                        )
                    }
                    _messages.tryEmit("Changes saved and committed")
                    loadFile(updatedItem.path)
                }
                is VaultResult.Error -> {
                    // The saving flag is cleared before the error is reported, so the user can try
                    // again.
                    _uiState.update { it.copy(isSaving = false) }
                    handleVaultError(result.error)
                }
            }
        }
    }

    /**
     * Does nothing when no file has loaded; success only means the download was queued, and a null
     * destinationUri is passed on to the repository unchanged.
     */
    fun downloadCurrentFile(destinationUri: Uri? = null) {
        val item = _uiState.value.item ?: return
        viewModelScope.launch {
            val result = repository.enqueueDownload(item, destinationUri)
            when (result) {
                is VaultResult.Success -> {
                    _messages.tryEmit("Download queued in Transfers")
                }
                is VaultResult.Error -> {
                    handleVaultError(result.error)
                }
            }
        }
    }
}
