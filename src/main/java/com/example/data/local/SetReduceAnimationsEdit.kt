/*
 * Returns a DataStore edit lambda that writes the reduce-animations flag when applied.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setReduceAnimationsEdit(reduce: Boolean): suspend (MutablePreferences) -> Unit = { it[PreferencesStore.Keys.REDUCE_ANIMATIONS] = reduce }
