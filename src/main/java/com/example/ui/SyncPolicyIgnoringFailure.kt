/*
 * Syncs the remote policy, discarding both the result and any thrown failure.
 */
package com.example.ui

import com.example.AppContainer

internal suspend fun syncPolicyIgnoringFailure(container: AppContainer) {
    runCatching { container.repository.syncFirebasePolicy() }
}
