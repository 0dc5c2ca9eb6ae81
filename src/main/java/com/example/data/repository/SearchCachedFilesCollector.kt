/*
 * Sits between an upstream flow and a collector. It converts each cached entity list into domain
 * items before forwarding it downstream.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.VaultItem

import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of cached entities to domain items before passing it downstream.
internal class SearchCachedFilesCollector<T>(
    private val downstream: FlowCollector<List<VaultItem>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // At runtime only the List type is checked. Each element's type is checked when map reads
        // it.
        @Suppress("UNCHECKED_CAST")
        val list = value as List<CachedFileEntity>
        downstream.emit(list.map { it.toDomain() })
    }
}
