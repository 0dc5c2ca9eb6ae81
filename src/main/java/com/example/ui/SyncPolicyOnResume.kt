/*
 * Stamps the sync time, then syncs the policy and returns its snapshot or the caught failure as a
 * Result.
 */
package com.example.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.example.AppContainer
import com.example.domain.model.UserPolicySnapshot
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.syncPolicyOnResume(
    lastResumeSyncMs: MutableLongState,
    container: AppContainer
): Result<UserPolicySnapshot> {
    // Set before syncing, so failed attempts are stamped too.
    lastResumeSyncMs.longValue = SystemClock.elapsedRealtime()
    return runCatching { container.repository.syncFirebasePolicy() }
}
