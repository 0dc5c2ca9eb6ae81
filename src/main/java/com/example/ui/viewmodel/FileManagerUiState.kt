/*
 * Holds the file manager's browsing, selection, clipboard, commit-history and checksum state in
 * one immutable class whose defaults form a valid empty starting state.
 */
package com.example.ui.viewmodel

import com.example.domain.model.CommitEntry
import com.example.domain.model.FileFilter
import com.example.domain.model.VaultItem

/**
 * A single clipboardIsMove flag covers every entry in clipboardItems, so one clipboard cannot mix
 * copied and moved items.
 */
data class FileManagerUiState(
    val currentPath: String = "",
    val searchQuery: String = "",
    val activeFilter: FileFilter = FileFilter.ALL,
    val isRefreshing: Boolean = false,

    // ── Selection mode ────────────────────────────────────────────────────────
    val selectedPaths: Set<String> = emptySet(),

    // ── Clipboard (copy / move) ───────────────────────────────────────────────
    val clipboardItems: List<VaultItem> = emptyList(),
    val clipboardIsMove: Boolean = false,

    // ── Commit history ────────────────────────────────────────────────────────
    val historyTarget: VaultItem? = null,
    val historyCommits: List<CommitEntry> = emptyList(),
    val isHistoryLoading: Boolean = false,

    // ── Checksum ──────────────────────────────────────────────────────────────
    val checksumTargetPath: String? = null,
    val checksumSha256: String? = null,
    val isComputingChecksum: Boolean = false
) {
    /**
     * Derived, so it cannot disagree with selectedPaths: it is on while at least one path is
     * selected.
     */
    val isSelectionMode: Boolean
        get() = selectedPaths.isNotEmpty()
}
