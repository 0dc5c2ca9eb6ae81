/*
 * Suspend block with a coroutine scope receiver, such as a launch body, that shows a fixed
 * snackbar when a link cannot be opened.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class OpenLinkFailureSnackbar(
    private val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(
            "Unable to open https://t.me/example_channel. Please install a browser or Telegram."
        )
    }
}
