package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem
import kotlinx.coroutines.flow.FlowCollector

class SpecialSecondMappingCollector(
    private val downstream: FlowCollector<List<VaultItem>>
) : FlowCollector<List<CachedFileEntity>> {
    /**
     * One output per input: a list of three entities becomes a list of three items in the same
     * order.
     */
    override suspend fun emit(value: List<CachedFileEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
