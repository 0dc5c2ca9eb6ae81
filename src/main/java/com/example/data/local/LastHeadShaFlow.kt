/*
 * Maps each preferences snapshot to the stored head SHA, emitting once for each upstream value.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastHeadShaFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(
        collector: FlowCollector<String?>,
    ) {
        // Emits null while the key is absent, with no fallback.
        flow.collect { value ->
            collector.emit(value[PreferencesStore.Keys.LAST_HEAD_SHA])
        }
    }
}
