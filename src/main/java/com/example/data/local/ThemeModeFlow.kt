/*
 * Exposes a Preferences flow as a ThemeMode flow, emitting one decoded value per upstream
 * snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

class ThemeModeFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PreferencesStore
) : kotlinx.coroutines.flow.Flow<com.example.domain.model.ThemeMode> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.example.domain.model.ThemeMode>) {
        // Each collect call subscribes to the upstream again.
        flow.collect(ThemeModeFlowCollector(collector, store))
    }
}
