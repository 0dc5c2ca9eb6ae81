/*
 * Shows each string emitted into this collector as a snackbar on the given host state.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so later messages wait their
        // turn.
        snackbarHostState.showSnackbar(value)
    }
}
