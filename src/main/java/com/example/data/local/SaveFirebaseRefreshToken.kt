/*
 * Stores an encrypted refresh token with its owning user key, or clears both.
 */
package com.example.data.local

internal fun saveFirebaseRefreshToken(prefs: androidx.datastore.preferences.core.MutablePreferences, refreshToken: String?, userKey: String, store: PreferencesStore) {
    // Null, empty or blank tokens clear both keys, keeping them set or absent together.
    if (refreshToken.isNullOrBlank()) {
        prefs.remove(PreferencesStore.Keys.FB_REFRESH_TOKEN_ENC)
        prefs.remove(PreferencesStore.Keys.FB_REFRESH_USER_KEY)
    } else {
        prefs[PreferencesStore.Keys.FB_REFRESH_USER_KEY] = userKey
        prefs[PreferencesStore.Keys.FB_REFRESH_TOKEN_ENC] = store.cryptoManager.encrypt(refreshToken)
    }
}
