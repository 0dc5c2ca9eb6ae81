/*
 * Returns a DataStore edit lambda that stores the theme mode as its enum constant name.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.domain.model.ThemeMode

internal fun setThemeModeEdit(mode: ThemeMode): suspend (MutablePreferences) -> Unit = { it[PreferencesStore.Keys.THEME_MODE] = mode.name }
