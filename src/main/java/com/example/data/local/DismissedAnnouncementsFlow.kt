/*
 * Turns each upstream preferences snapshot into the set of dismissed announcement strings. It
 * decodes a stored JSON string list with the store's shared list adapter.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedAnnouncementsFlow(
    private val flow: Flow<Preferences>,
    private val store: PreferencesStore,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect { prefs ->
            val json = prefs[PreferencesStore.Keys.DISMISSED_ANNOUNCEMENTS_JSON]
            // Missing or unparsable JSON yields an empty set
            val parsed = if (json == null) emptySet() else runCatching {
                // A null decode result also becomes an empty set through orEmpty, and duplicate
                // entries collapse into one element.
                store.stringListAdapter.fromJson(json)?.toSet()
            }.getOrNull().orEmpty()
            // Emits once for every upstream snapshot, even when the set has not changed.
            collector.emit(parsed)
        }
    }
}
