/*
 * Writes the encrypted token and its masked display form in the same preferences edit, so both
 * keys are committed together.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.applyToken(
    encrypted: String,
    maskedToken: String,
) {
    this[PreferencesStore.Keys.ENCRYPTED_TOKEN] = encrypted
    this[PreferencesStore.Keys.MASKED_TOKEN] = maskedToken
}
