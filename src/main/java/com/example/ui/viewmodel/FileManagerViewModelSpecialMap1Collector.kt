/*
 * Turns each state into ((currentPath, trimmed searchQuery), activeFilter == FAVORITES). Trimming
 * empties a query made only of spaces, so "  " becomes "".
 */
package com.example.ui.viewmodel

import com.example.domain.model.FileFilter

import kotlinx.coroutines.flow.FlowCollector

class FileManagerViewModelSpecialMap1Collector(private val downstream: FlowCollector<Pair<Pair<String, String>, Boolean>>) : FlowCollector<FileManagerUiState> {
    override suspend fun emit(value: FileManagerUiState) {
        downstream.emit(Pair(Pair(value.currentPath, value.searchQuery.trim()), value.activeFilter == FileFilter.FAVORITES))
    }
}
