/*
 * Resets the manual review index to -1 only while the blocking gate is active.
 */
package com.example.ui

import androidx.compose.runtime.MutableIntState

internal suspend fun clearManualReviewIndex(
    isBlockingGateActive: Boolean,
    manualReviewIndex: MutableIntState
) {
    if (!isBlockingGateActive) return
    manualReviewIndex.intValue = -1
}
