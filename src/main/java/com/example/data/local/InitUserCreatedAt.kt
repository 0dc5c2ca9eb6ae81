/*
 * Overwrites the stored creation-time pair with userKey and fallbackMillis, without checking any
 * earlier value.
 */
package com.example.data.local

internal fun initUserCreatedAt(prefs: androidx.datastore.preferences.core.MutablePreferences, userKey: String, fallbackMillis: Long) {
    prefs[PreferencesStore.Keys.USER_CREATED_OWNER] = userKey
    prefs[PreferencesStore.Keys.USER_CREATED_AT] = fallbackMillis
}
