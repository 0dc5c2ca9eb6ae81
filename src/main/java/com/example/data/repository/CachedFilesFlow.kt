/*
 * Exposes a flow of cached file entities as a flow of vault items. Each collection wraps the
 * caller's collector in a CachedFilesCollector, which converts every emitted list.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedFilesFlow(
    private val source: Flow<List<CachedFileEntity>>
) : Flow<List<VaultItem>> {
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        source.collect(CachedFilesCollector(collector))
    }
}
