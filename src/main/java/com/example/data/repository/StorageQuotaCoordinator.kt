/*
 * Gates vault operations against a live policy snapshot and tracks in-memory byte reservations for
 * uploads, so that concurrent uploads cannot together overshoot the storage allowance. Measured
 * usage is the sum of non-directory file sizes from the DAO, and pending uploads are held in a map
 * keyed by reservation key. Snapshot reads, reservations and releases all run under one mutex, so
 * a quota check and the reservation it records happen as one step. Callers reserve before an
 * upload and release the key when the upload ends; clearAllReservations drops every pending entry
 * at once.
 */
package com.example.data.repository

import com.example.data.local.VaultDao
import com.example.domain.model.AccountStatusType
import com.example.domain.model.PolicyVerificationState
import com.example.domain.model.StorageQuotaSnapshot
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StorageQuotaCoordinator(
    private val vaultDao: VaultDao,
    private val policyRepository: FirebasePolicyRepository
) {
    private val BYTES_PER_MB = 1024L * 1024L
    private val reservationMutex = Mutex()
    /**
     * Maps a caller-chosen reservation key to its reserved bytes. Reserving again under the same
     * key replaces the earlier amount rather than adding to it, and the map is only touched inside
     * reservationMutex.
     */
    private val reservedUploadBytes = mutableMapOf<String, Long>()

    /**
     * Reports measured usage and reservations as separate figures, and the reserved total matches
     * the map at the moment the lock is held.
     */
    suspend fun currentQuotaSnapshot(): StorageQuotaSnapshot = reservationMutex.withLock {
        val policy = policyRepository.getPolicySnapshot()
        val measuredUsedBytes = computeMeasuredBytesLocked()
        val reservedBytes = reservedUploadBytes.values.sum()

        return@withLock StorageQuotaSnapshot(
            measuredUsedBytes = measuredUsedBytes,
            reservedPendingBytes = reservedBytes,
            effectiveAllowanceBytes = policy.effectiveAllowanceBytes,
            isCustomAllowance = policy.isCustomAllowance,
            isLivePolicy = policy.isLivePolicy
        )
    }

    /**
     * Checks run in a fixed order and the first failure is returned: suspension, then maintenance
     * or an unverifiable policy state, then the per-operation feature flag. Holds no lock and
     * reserves nothing.
     */
    suspend fun checkOperationAllowed(operation: VaultOperationType): VaultResult<UserPolicySnapshot> {
        val policy = policyRepository.getPolicySnapshot()
        if (policy.accountStatus == AccountStatusType.SUSPENDED) {
            return VaultResult.Error(
                VaultError.AccountSuspended(policy.suspensionReason)
            )
        }

        // During maintenance only a DOWNLOAD with read-only allowed gets through, and in that case
        // the verification-state check below is skipped.
        if (policy.maintenance.enabled) {
            // Allow downloads if read-only is active
            val allowRead = operation == VaultOperationType.DOWNLOAD && policy.maintenance.allowReadOnly
            if (!allowRead) {
                return VaultResult.Error(
                    VaultError.MaintenanceActive(policy.maintenance.message)
                )
            }
        } else if (policyRepository.verificationState.value == PolicyVerificationState.UNAVAILABLE) {
            // An unavailable verification state is reported as maintenance, so operations are
            // refused when the live maintenance status cannot be confirmed.
            return VaultResult.Error(
                VaultError.MaintenanceActive("Unable to verify live server maintenance status with SAMPLE VAULT SERVICE.")
            )
        }

        when (operation) {
            VaultOperationType.UPLOAD -> {
                if (!policy.features.uploadsEnabled) {
                    return VaultResult.Error(
                        VaultError.FeatureDisabled("File uploads are currently disabled by administrator.")
                    )
                }
            }
            VaultOperationType.DOWNLOAD -> {
                if (!policy.features.downloadsEnabled) {
                    return VaultResult.Error(
                        VaultError.FeatureDisabled("File downloads are currently disabled by administrator.")
                    )
                }
            }
            VaultOperationType.TEXT_EDIT -> {
                if (!policy.features.textEditorEnabled) {
                    return VaultResult.Error(
                        VaultError.FeatureDisabled("Text & code editing is currently disabled by administrator.")
                    )
                }
            }
            VaultOperationType.GIT_RECOVERY -> {
                if (!policy.features.gitRecoveryEnabled) {
                    return VaultResult.Error(
                        VaultError.FeatureDisabled("Git commit recovery is currently disabled by administrator.")
                    )
                }
            }
            VaultOperationType.MUTATION -> {
                // Mutations need no feature flag
            }
        }

        return VaultResult.Success(policy)
    }

    /**
     * Unlike checkOperationAllowed, any maintenance blocks uploads here, even when read-only
     * access is allowed.
     */
    suspend fun reserveForUpload(
        reservationKey: String,
        fileName: String,
        newBytes: Long,
        replacingExistingBytes: Long = 0L
    ): VaultResult<StorageQuotaSnapshot> = reservationMutex.withLock {
        val policy = policyRepository.getPolicySnapshot()

        // Check suspension
        if (policy.accountStatus == AccountStatusType.SUSPENDED) {
            return@withLock VaultResult.Error(VaultError.AccountSuspended(policy.suspensionReason))
        }

        // Check maintenance
        if (policy.maintenance.enabled) {
            return@withLock VaultResult.Error(VaultError.MaintenanceActive(policy.maintenance.message))
        }
        if (policyRepository.verificationState.value == PolicyVerificationState.UNAVAILABLE) {
            return@withLock VaultResult.Error(VaultError.MaintenanceActive("Unable to verify live server maintenance status with SAMPLE VAULT SERVICE."))
        }

        // Check uploads enabled
        if (!policy.features.uploadsEnabled) {
            return@withLock VaultResult.Error(VaultError.FeatureDisabled("File uploads are currently disabled by administrator."))
        }

        // Check single file size limit
        val maxSingleBytes = policy.features.maxSingleFileBytes
        // A limit of zero or less means there is no per-file cap.
        if (maxSingleBytes > 0L && newBytes > maxSingleBytes) {
            // Integer division truncates, so a 512 KB limit gives 0 MB, which the coercion below
            // reports as 1.
            val limitMb = maxSingleBytes / BYTES_PER_MB
            return@withLock VaultResult.Error(
                VaultError.FileTooLarge(fileName, limitMb.toInt().coerceAtLeast(1))
            )
        }

        val measuredUsedBytes = computeMeasuredBytesLocked()
        // The caller's own earlier reservation is left out, so a retry under the same key is
        // evaluated again instead of being counted twice.
        val otherReservedBytes = reservedUploadBytes
            .filterKeys { it != reservationKey }
            .values
            .sum()
        // Replacing a file only reserves the growth, and a shrinking replacement reserves 0.
        // Example: allowance 100 MB, measured 60, others 30, and an upload of 15 replacing 5
        // reserves 10; 60 + 30 + 10 = 100 passes, because only strictly exceeding the allowance
        // fails.
        val requestedReservation = (newBytes - replacingExistingBytes).coerceAtLeast(0L)
        val allowance = policy.effectiveAllowanceBytes

        if (measuredUsedBytes + otherReservedBytes + requestedReservation > allowance) {
            return@withLock VaultResult.Error(
                VaultError.StorageQuotaExceeded(
                    usedBytes = measuredUsedBytes + otherReservedBytes,
                    requestedBytes = requestedReservation,
                    allowanceBytes = allowance
                )
            )
        }

        // Overwrites any earlier amount for this key. The entry stays until releaseReservation or
        // clearAllReservations removes it.
        reservedUploadBytes[reservationKey] = requestedReservation
        
        val updatedSnapshot = StorageQuotaSnapshot(
            measuredUsedBytes = measuredUsedBytes,
            reservedPendingBytes = otherReservedBytes + requestedReservation,
            effectiveAllowanceBytes = allowance,
            isCustomAllowance = policy.isCustomAllowance,
            isLivePolicy = policy.isLivePolicy
        )
        return@withLock VaultResult.Success(updatedSnapshot)
    }

    /**
     * Removing a key that was never reserved has no effect.
     */
    suspend fun releaseReservation(reservationKey: String) {
        reservationMutex.withLock {
            reservedUploadBytes.remove(reservationKey)
        }
    }

    suspend fun clearAllReservations() = reservationMutex.withLock {
        reservedUploadBytes.clear()
    }

    /**
     * The Locked suffix marks that callers already hold reservationMutex. Directories are skipped
     * and negative sizes count as zero.
     */
    private suspend fun computeMeasuredBytesLocked(): Long {
        return vaultDao.getAllFilesSnapshot()
            .asSequence()
            .filter { !it.isDirectory }
            .sumOf { it.sizeBytes.coerceAtLeast(0L) }
    }
}
