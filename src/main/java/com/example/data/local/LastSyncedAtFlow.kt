/*
 * Exposes the last sync time from a preferences flow as a Long, emitting once for each upstream
 * preferences value.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastSyncedAtFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(
        collector: FlowCollector<Long>,
    ) {
        // A missing key emits 0L rather than null.
        flow.collect { value ->
            collector.emit(value[PreferencesStore.Keys.LAST_SYNCED_AT] ?: 0L)
        }
    }
}
