/*
 * Decodes each Preferences snapshot into a SortOption and hands it to the wrapped collector.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences

class SortOptionFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<com.example.domain.model.SortOption>,
    private val store: PreferencesStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or an unknown stored name such as "X" both resolve to NAME_ASC.
        val option = try {
            com.example.domain.model.SortOption.valueOf(value[PreferencesStore.Keys.SORT_OPTION] ?: com.example.domain.model.SortOption.NAME_ASC.name)
        } catch (e: Throwable) {
            com.example.domain.model.SortOption.NAME_ASC
        }
        // Suspends until the downstream has handled the option.
        collector.emit(option)
    }
}
