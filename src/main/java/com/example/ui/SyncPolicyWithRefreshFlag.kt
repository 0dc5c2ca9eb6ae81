/*
 * Raises a refreshing flag for the duration of a policy sync.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.AppContainer

internal suspend fun syncPolicyWithRefreshFlag(
    isRefreshingPolicy: MutableState<Boolean>,
    container: AppContainer
) {
    isRefreshingPolicy.value = true
    runCatching { container.repository.syncFirebasePolicy() }
    // Reached even when the sync throws, since runCatching absorbs the failure.
    isRefreshingPolicy.value = false
}
