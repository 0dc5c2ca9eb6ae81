/*
 * Turns each state into (trimmed searchQuery, activeFilter) and passes it on, so spaces around the
 * query never reach the downstream collector.
 */
package com.example.ui.viewmodel

import com.example.domain.model.FileFilter

import kotlinx.coroutines.flow.FlowCollector

class FileManagerViewModelSpecialMap2Collector(private val downstream: FlowCollector<Pair<String, FileFilter>>) : FlowCollector<FileManagerUiState> {
    override suspend fun emit(value: FileManagerUiState) {
        downstream.emit(Pair(value.searchQuery.trim(), value.activeFilter))
    }
}
