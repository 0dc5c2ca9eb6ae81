/*
 * Shows each collected string as a snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsSnackbarCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {

    /**
     * Suspends until that snackbar is dismissed, so later emissions queue behind it.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
