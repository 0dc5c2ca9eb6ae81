/*
 * Maps each preferences snapshot to the reduce-animations flag and emits one value per snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReduceAnimationsFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key is emitted as false.
        flow.collect { prefs -> collector.emit(prefs[PreferencesStore.Keys.REDUCE_ANIMATIONS] ?: false) }
    }
}
