/*
 * Converts every emitted cached-entity list into a domain item list of the same size and order. An
 * empty source list emits an empty list.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list of cached directory entries to domain items. */
internal class DirectoryMappedFlow(
    private val source: Flow<List<CachedFileEntity>>,
) : Flow<List<VaultItem>> {
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        // Nothing runs until collect is called, and each collector triggers its own collection of
        // the source.
        source.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
