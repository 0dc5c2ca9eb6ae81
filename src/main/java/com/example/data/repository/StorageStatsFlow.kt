/*
 * Turns a flow of cached file entity lists into storage statistics. Every list the source emits
 * yields exactly one StorageStats through StorageStatsCollector.
 */
package com.example.data.repository

import com.example.data.local.CachedFileEntity
import com.example.domain.model.StorageStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StorageStatsFlow(
    private val source: Flow<List<CachedFileEntity>>
) : Flow<StorageStats> {
    override suspend fun collect(collector: FlowCollector<StorageStats>) {
        source.collect(StorageStatsCollector(collector))
    }
}
