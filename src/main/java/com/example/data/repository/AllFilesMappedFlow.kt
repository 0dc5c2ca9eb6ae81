/*
 * Adapts a flow of cached file entity lists into a flow of domain item lists, converting each list
 * as it arrives.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllFilesMappedFlow(
    private val source: Flow<List<CachedFileEntity>>,
) : Flow<List<VaultItem>> {
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        // Each downstream collection collects the source anew, and source errors propagate
        // unchanged.
        source.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
