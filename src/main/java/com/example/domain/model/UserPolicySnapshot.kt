/*
 * Immutable snapshot of endpoint settings, sync status, storage limits, account state,
 * maintenance, feature flags and announcements, with derived allowance and sync checks.
 */
package com.example.domain.model

import com.example.data.remote.FirebaseEndpointConfig

data class UserPolicySnapshot(
    val firebaseDatabaseUrl: String = FirebaseEndpointConfig.DEFAULT_DATABASE_URL.orEmpty(),
    val authBridgeUrl: String = "",
    val firebaseWebApiKey: String = "",
    val syncState: FirebaseSyncState = FirebaseSyncState.NOT_SYNCED,
    val syncStatusMessage: String = "Not yet synchronized with Firebase",
    val lastPolicySyncAt: Long = 0L,
    val globalDefaultLimitBytes: Long = DEFAULT_STORAGE_ALLOWANCE_BYTES,
    val customUserLimitBytes: Long? = null,
    val accountStatus: AccountStatusType = AccountStatusType.ACTIVE,
    val suspensionReason: String? = null,
    val maintenance: MaintenanceState = MaintenanceState(),
    val features: VaultFeatureFlags = VaultFeatureFlags(),
    val announcements: List<VaultAnnouncement> = emptyList()
) {
    /**
     * A custom limit wins only when positive; otherwise the global default applies, floored at 1,
     * so custom 0 with default 0 yields 1.
     */
    val effectiveAllowanceBytes: Long
        get() = customUserLimitBytes
            ?.takeIf { it > 0L }
            ?: globalDefaultLimitBytes.coerceAtLeast(1L)

    /**
     * True only for a positive custom limit, which is exactly when effectiveAllowanceBytes uses
     * it.
     */
    val isCustomAllowance: Boolean
        get() = customUserLimitBytes?.let { it > 0L } == true

    /**
     * Only SYNCED_LIVE counts; every other sync state reads as not live.
     */
    val isLivePolicy: Boolean
        get() = syncState == FirebaseSyncState.SYNCED_LIVE

    companion object {
        /**
         * 1 × 1024 × 1024 × 1024 = 1,073,741,824 bytes.
         */
        const val DEFAULT_STORAGE_ALLOWANCE_BYTES = 1L * 1024L * 1024L * 1024L
    }
}
