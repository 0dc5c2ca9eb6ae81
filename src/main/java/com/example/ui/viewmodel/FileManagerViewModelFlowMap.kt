/*
 * Turns a flow of nullable strings into a flow of string and FileFilter pairs, subscribing
 * upstream once per collect through a wrapping collector.
 */
package com.example.ui.viewmodel

import com.example.domain.model.FileFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow.map] written as a named class. */
internal class FileManagerViewModelFlowMap(
    private val upstream: Flow<String?>,
) : Flow<Pair<String?, FileFilter>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, FileFilter>>) {
        // Each downstream collector gets its own wrapper, so separate collections share no state.
        upstream.collect(FileManagerViewModelFlowMapCollector(collector))
    }
}
