/*
 * Holds one immutable snapshot of the viewer screen: loading and saving flags, the item with its
 * local file and digest, the loaded and edited text, search matches and archive entries, and an
 * error message.
 */
package com.example.ui.viewmodel

import com.example.domain.model.ArchiveEntryInfo
import com.example.domain.model.VaultItem
import java.io.File

/**
 * The defaults describe the first loading screen, with nothing loaded, no editing, no matches and
 * no error.
 */
data class ViewerUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val item: VaultItem? = null,
    val localFile: File? = null,
    val sha256Hex: String? = null,
    val isBinaryContent: Boolean = false,
    val textContent: String = "",
    val editedText: String = "",
    val isEditMode: Boolean = false,
    val textSearchQuery: String = "",
    val searchMatchOffsets: List<Int> = emptyList(),
    val activeMatchIndex: Int = 0,
    val archiveEntries: List<ArchiveEntryInfo> = emptyList(),
    val errorMessage: String? = null
) {
    // Only true while editing and the edited text differs from the loaded content
    val hasUnsavedChanges: Boolean get() = isEditMode && editedText != textContent
}
