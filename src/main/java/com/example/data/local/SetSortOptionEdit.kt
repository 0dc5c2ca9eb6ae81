/*
 * Returns a DataStore edit lambda that stores the sort option as its enum constant name string.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.SortOption

internal fun setSortOptionEdit(option: SortOption): suspend (MutablePreferences) -> Unit = { it[PreferencesStore.Keys.SORT_OPTION] = option.name }
