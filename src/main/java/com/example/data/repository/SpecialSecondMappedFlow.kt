/*
 * Presents upstream entity lists as VaultItem lists by having SpecialSecondMappingCollector
 * convert each emission.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialSecondMappedFlow(
    private val upstream: Flow<List<CachedFileEntity>>
) : Flow<List<VaultItem>> {
    /**
     * A new collector wraps the caller's for every collection, so concurrent collectors share no
     * mapping state.
     */
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        upstream.collect(collector = SpecialSecondMappingCollector(collector))
    }
}
