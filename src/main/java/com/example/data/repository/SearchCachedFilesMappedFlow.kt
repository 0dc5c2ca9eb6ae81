/*
 * Exposes upstream entity lists as VaultItem lists by wrapping each subscriber in a
 * SearchCachedFilesCollector.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchCachedFilesMappedFlow(
    private val upstream: Flow<List<CachedFileEntity>>
) : Flow<List<VaultItem>> {
    /**
     * Every call collects upstream anew and suspends until upstream completes.
     */
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        upstream.collect(collector = SearchCachedFilesCollector(collector))
    }
}
