/*
 * Returns a DataStore edit lambda that stores the view mode as its enum constant name.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.ViewMode

internal fun setViewModeEdit(mode: ViewMode): suspend (MutablePreferences) -> Unit = { it[PreferencesStore.Keys.VIEW_MODE] = mode.name }
