package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.FlowCollector

class SpecialThirdMappingCollector(
    private val downstream: FlowCollector<List<VaultItem>>
) : FlowCollector<List<CachedFileEntity>> {
    /**
     * Mapping runs in the emitter's coroutine, and downstream emit must return before the next
     * list is processed.
     */
    override suspend fun emit(value: List<CachedFileEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
