package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.FlowCollector

class SpecialFirstMappingCollector(
    private val downstream: FlowCollector<List<VaultItem>>
) : FlowCollector<List<CachedFileEntity>> {
    /**
     * Order and size are kept, an empty list gives an empty list, and this suspends until
     * downstream accepts.
     */
    override suspend fun emit(value: List<CachedFileEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
