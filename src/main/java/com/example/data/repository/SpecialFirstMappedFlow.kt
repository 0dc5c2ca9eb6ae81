/*
 * Turns each upstream entity list into a VaultItem list, one emission per upstream emission, via
 * SpecialFirstMappingCollector.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialFirstMappedFlow(
    private val upstream: Flow<List<CachedFileEntity>>
) : Flow<List<VaultItem>> {
    /**
     * Each call starts its own upstream collection, and errors thrown upstream reach the caller.
     */
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        upstream.collect(collector = SpecialFirstMappingCollector(collector))
    }
}
