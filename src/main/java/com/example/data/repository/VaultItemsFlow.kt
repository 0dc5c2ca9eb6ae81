/*
 * Wraps an upstream flow of vault item lists so that every collection passes through a
 * VaultItemsCollector before values reach the caller.
 */
package com.example.data.repository

import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VaultItemsFlow(
    private val source: Flow<List<VaultItem>>
) : Flow<List<VaultItem>> {
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        source.collect(VaultItemsCollector(collector))
    }
}
