/*
 * Turns each preferences snapshot into the last sync status string, one emission for each upstream
 * value.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastSyncStatusFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) {
        // An absent key yields "Ready", so collectors never see null.
        flow.collect { value ->
            collector.emit(value[PreferencesStore.Keys.LAST_SYNC_STATUS] ?: "Ready")
        }
    }
}
