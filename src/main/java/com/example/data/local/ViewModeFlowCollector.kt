/*
 * Decodes each Preferences snapshot into a ViewMode and hands it to the wrapped collector.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

class ViewModeFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.example.domain.model.ViewMode>,
    private val store: PreferencesStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or an unknown stored name such as "X" both resolve to LIST.
        val mode = try {
            com.example.domain.model.ViewMode.valueOf(value[PreferencesStore.Keys.VIEW_MODE] ?: com.example.domain.model.ViewMode.LIST.name)
        } catch (e: Throwable) {
            com.example.domain.model.ViewMode.LIST
        }
        // Suspends until the downstream has handled the mode.
        collector.emit(mode)
    }
}
