/*
 * Shows each string collected from a flow as a snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class ViewerSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Suspends until dismissed, holding back later emissions.
        snackbarHostState.showSnackbar(value)
    }
}
