/*
 * Maps each upstream FileManagerUiState to a ((currentPath, trimmed query), isFavorites) pair by
 * wrapping the downstream collector in FileManagerViewModelSpecialMap1Collector.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FileManagerViewModelSpecialMap1(private val upstream: Flow<FileManagerUiState>) : Flow<Pair<Pair<String, String>, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Pair<String, String>, Boolean>>) {
        upstream.collect(FileManagerViewModelSpecialMap1Collector(collector))
    }
}
