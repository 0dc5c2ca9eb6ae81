/*
 * Shows a fixed snackbar message saying no app can open the file, packaged as a suspending
 * callback.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class NoCompatibleAppSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The calling coroutine suspends here until the snackbar is dismissed.
        snackbarHostState.showSnackbar("No compatible app found to open this file.")
    }
}
