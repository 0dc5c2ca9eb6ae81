/*
 * Point-in-time storage figures, combining measured usage with pending reservations.
 */
package com.example.domain.model

data class StorageQuotaSnapshot(
    val measuredUsedBytes: Long,
    val reservedPendingBytes: Long,
    val effectiveAllowanceBytes: Long,
    val isCustomAllowance: Boolean,
    val isLivePolicy: Boolean
) {
    val totalProjectedBytes: Long get() = measuredUsedBytes + reservedPendingBytes
    /**
     * Clamped at zero, e.g. allowance 100 with 120 projected gives 0.
     */
    val remainingBytes: Long get() = (effectiveAllowanceBytes - totalProjectedBytes).coerceAtLeast(0)
}
