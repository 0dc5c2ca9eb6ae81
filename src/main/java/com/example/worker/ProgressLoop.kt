/*
 * Copies atomic transfer counters, which other code updates, into the task's database row on a
 * timer until the coroutine is cancelled.
 */
package com.example.worker

import com.example.data.local.VaultDao
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Background coroutine that polls the live counters every 220 ms and writes
 * progress updates through the DAO only when the bytes or the status changed.
 * Reports speed (bytes/sec).
 */
internal suspend fun CoroutineScope.runProgressLoop(
    liveTransferred: AtomicLong,
    liveTotal: AtomicLong,
    liveStatus: AtomicReference<String>,
    dao: VaultDao,
    taskId: String
) {
    // Starts at -1 so the first tick always writes, because clamped bytes are never negative.
    var lastDbBytes = -1L
    var lastDbStatus = ""
    var prevBytes = 0L
    var prevTime = System.currentTimeMillis()

    while (isActive) {
        delay(220)
        val now = System.currentTimeMillis()
        val curBytes = liveTransferred.get()
        // A negative total counts as zero, so the clamp below then stores 0 bytes.
        val curTotal = liveTotal.get().coerceAtLeast(0L)
        val curStatus = liveStatus.get()

        // Stored progress stays within [0, total], even if the counter runs past the total.
        val clamped = curBytes.coerceIn(0L, curTotal)
        if (clamped != lastDbBytes || curStatus != lastDbStatus) {
            // The minimum of 1 prevents division by zero; for example, 440,000 new bytes over 220
            // ms gives 2,000,000 bytes/sec.
            val dt = (now - prevTime).coerceAtLeast(1L)
            // Speed uses unclamped bytes, and a counter that went backwards reports 0; prevBytes
            // and prevTime move only on writes, so speed averages over the time since the last
            // write.
            val speed = if (curBytes >= prevBytes) ((curBytes - prevBytes) * 1000L) / dt else 0L
            prevBytes = curBytes
            prevTime = now
            lastDbBytes = clamped
            lastDbStatus = curStatus
            dao.updateTransferProgress(
                taskId,
                clamped,
                curTotal,
                speed,
                curStatus,
                null
            )
        }
    }
}
