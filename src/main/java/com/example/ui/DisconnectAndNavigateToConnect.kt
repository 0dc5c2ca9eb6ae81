/*
 * Disconnects the repository under a refreshing flag, clears the initial-connection state, then
 * navigates to the connect screen.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectAndNavigateToConnect(
    container: AppContainer,
    navController: NavHostController,
    isRefreshingPolicy: MutableState<Boolean>,
    hasInitialConnection: MutableState<Boolean>
) {
    isRefreshingPolicy.value = true
    container.repository.disconnectRepository()
    hasInitialConnection.value = false
    isRefreshingPolicy.value = false
    // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to screens from
    // before the disconnect.
    withContext(Dispatchers.Main.immediate) {
        navController.navigate("connect") { popUpTo(0) { inclusive = true } }
    }
}
