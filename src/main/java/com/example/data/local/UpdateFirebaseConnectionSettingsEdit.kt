/*
 * Builds a suspend MutablePreferences block, the shape DataStore's edit takes, that saves Firebase
 * connection settings; clean is written untrimmed while the bridge URL and API key are trimmed.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.remote.FirebaseEndpointConfig

internal fun updateFirebaseConnectionSettingsEdit(
    clean: String,
    authBridgeUrl: String,

    webApiKey: String,

): suspend MutablePreferences.() -> kotlin.Unit = {
        // An empty or default database URL is not stored; the stored refresh token is always cleared.
        if (clean.isNotEmpty() && clean != FirebaseEndpointConfig.DEFAULT_DATABASE_URL) {
            set(PreferencesStore.Keys.FB_DB_URL, clean)
        } else {
            // Removing the key means a save with an empty or default URL also drops any URL stored
            // earlier.
            remove(PreferencesStore.Keys.FB_DB_URL)
        }
        set(PreferencesStore.Keys.FB_AUTH_BRIDGE_URL, authBridgeUrl.trim())
        set(PreferencesStore.Keys.FB_WEB_API_KEY, webApiKey.trim())
        remove(PreferencesStore.Keys.FB_REFRESH_TOKEN_ENC)
        remove(PreferencesStore.Keys.FB_REFRESH_USER_KEY)
    }
