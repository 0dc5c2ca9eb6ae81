/*
 * Decodes each Preferences snapshot into a ThemeMode and hands it to the wrapped collector.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

class ThemeModeFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.example.domain.model.ThemeMode>,
    private val store: PreferencesStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or an unknown stored name such as "X" both resolve to SYSTEM.
        val mode = try {
            com.example.domain.model.ThemeMode.valueOf(value[PreferencesStore.Keys.THEME_MODE] ?: com.example.domain.model.ThemeMode.SYSTEM.name)
        } catch (e: Throwable) {
            com.example.domain.model.ThemeMode.SYSTEM
        }
        // Suspends until the downstream has handled the mode.
        collector.emit(mode)
    }
}
