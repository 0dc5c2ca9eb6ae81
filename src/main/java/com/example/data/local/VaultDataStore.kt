/*
 * Declares one preferences DataStore on Context, backed by the named file; the delegate creates it
 * lazily and keeps a single instance per process.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.vaultDataStore: DataStore<Preferences> by preferencesDataStore(name = "private_vault_prefs")
