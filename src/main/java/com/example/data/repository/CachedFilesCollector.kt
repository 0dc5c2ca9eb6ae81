/*
 * Adapts a collector of vault items so it can receive lists of cached file entities.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.FlowCollector

class CachedFilesCollector(
    private val downstream: FlowCollector<List<VaultItem>>
) : FlowCollector<List<CachedFileEntity>> {
    override suspend fun emit(value: List<CachedFileEntity>) {
        // Each list is mapped element by element, keeping order and size, so an empty list is
        // forwarded as an empty list.
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
