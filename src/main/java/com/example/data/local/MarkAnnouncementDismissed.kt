/*
 * Records an announcement as dismissed in a JSON string list kept in preferences, capped at 80
 * entries.
 */
package com.example.data.local

internal fun markAnnouncementDismissed(prefs: androidx.datastore.preferences.core.MutablePreferences, store: PreferencesStore, dismissalKey: String) {
    // Absent or unparseable JSON counts as an empty list, so a corrupt value gets overwritten.
    val current = prefs[PreferencesStore.Keys.DISMISSED_ANNOUNCEMENTS_JSON]?.let {
        runCatching { store.stringListAdapter.fromJson(it) }.getOrNull()
    } ?: emptyList()
    // Keep only the 80 most recent distinct dismissals
    val updated = (current + dismissalKey).distinct().takeLast(80)
    // distinct keeps a key's first position, so a repeated dismissal does not move it later in the
    // list.
    prefs[PreferencesStore.Keys.DISMISSED_ANNOUNCEMENTS_JSON] = store.stringListAdapter.toJson(updated)
}
