/*
 * Defines a closed set of failure kinds, each carrying a ready-to-show message and a flag saying
 * whether repeating the operation may succeed. Every subclass passes its text and flag to the
 * sealed base, so callers can read userMessage and isRetryable without knowing the concrete case,
 * or use an exhaustive when over the cases. The message is built once, at construction, from the
 * data-class properties.
 */
package com.example.domain.model

/**
 * Structured error hierarchy for TMH MOD CLOUD operations.
 * Maps GitHub REST API status codes and resource constraints to user-facing messages.
 */
sealed class VaultError(val userMessage: String, val isRetryable: Boolean = false) {

    data class InvalidToken(
        val detail: String = "Authentication failed (401). Check your Secret Token."
    ) : VaultError(detail, isRetryable = false)

    data class PermissionDenied(
        val detail: String = "Permission denied (403). Grant Contents (Read & Write) and Metadata (Read-only)."
    ) : VaultError(detail, isRetryable = false)

    data class RepositoryNotFound(
        val detail: String = "TMHMOD-cloud repository not found (404). Tap Create Cloud Repo first."
    ) : VaultError(detail, isRetryable = false)

    /**
     * The path is quoted in the message, and the case is not retryable because the same request
     * would conflict again until the user syncs or confirms.
     */
    data class ConflictDetected(val path: String) : VaultError(
        userMessage = "File conflict detected on '$path' (409). Sync or confirm replacement before retrying.",
        isRetryable = false
    )

    /**
     * This is the only size-related case marked retryable; FileTooLarge is not, since no request
     * format avoids that limit.
     */
    data class PayloadTooLarge(
        val detail: String = "Payload too large (413) for single GitHub REST request. Retrying via chunked Git Blob storage."
    ) : VaultError(detail, isRetryable = true)

    /**
     * maxMb only shapes the message text; it defaults to 100 when the caller does not pass the
     * configured limit.
     */
    data class FileTooLarge(val fileName: String, val maxMb: Int = 100) : VaultError(
        userMessage = "'$fileName' exceeds administrator's configured $maxMb MB single-file limit.",
        isRetryable = false
    )

    data class IntegrityCheckFailed(val fileName: String) : VaultError(
        userMessage = "Upload integrity verification failed for '$fileName' (SHA-256 mismatch). Please retry.",
        isRetryable = true
    )

    data class NetworkUnavailable(
        val detail: String = "Network unavailable. Check your internet connection."
    ) : VaultError(detail, isRetryable = true)

    data class Timeout(
        val detail: String = "Network request timed out while transferring data. Tap Retry to resume."
    ) : VaultError(detail, isRetryable = true)

    /**
     * A retryAfterSeconds of 30 yields "retry in 30s"; null, zero or negative falls back to the
     * generic wording, and resetEpochSeconds never appears in the text.
     */
    data class RateLimited(
        val resetEpochSeconds: Long,
        val retryAfterSeconds: Long? = null
    ) : VaultError(
        userMessage = if (retryAfterSeconds != null && retryAfterSeconds > 0) {
            "API rate limit reached. Please retry in ${retryAfterSeconds}s."
        } else {
            "API rate limit exceeded. Please wait before retrying."
        },
        isRetryable = true
    )

    /**
     * The reported need is usedBytes plus requestedBytes, not the request alone, compared in the
     * message with allowanceBytes.
     */
    data class StorageQuotaExceeded(
        val usedBytes: Long,
        val requestedBytes: Long,
        val allowanceBytes: Long
    ) : VaultError(
        userMessage = "Storage allowance exceeded: ${FileTypeUtils.formatBytes(usedBytes + requestedBytes)}" +
            " needed, but assigned limit is ${FileTypeUtils.formatBytes(allowanceBytes)}" +
            ". Contact administrator to increase quota.",
        isRetryable = false
    )

    /**
     * A null, empty or whitespace-only reason gives the generic sentence; anything else is
     * appended after the prefix.
     */
    data class AccountSuspended(val reason: String?) : VaultError(
        userMessage = if (reason.isNullOrBlank()) {
            "Your account has been suspended by an administrator."
        } else {
            "Account suspended: $reason"
        },
        isRetryable = false
    )

    /**
     * detail is non-null, so only blankness selects the generic sentence; marked retryable because
     * maintenance is expected to end.
     */
    data class MaintenanceActive(val detail: String) : VaultError(
        userMessage = if (detail.isBlank()) {
            "TMH MOD CLOUD is currently in Maintenance Mode. Please try again later."
        } else {
            "Maintenance Mode: $detail"
        },
        isRetryable = true
    )

    /**
     * The given detail becomes the user message unchanged, with no status-code prefix.
     */
    data class FeatureDisabled(val detail: String) : VaultError(detail, isRetryable = false)

    data class InvalidInput(val reason: String) : VaultError(reason, isRetryable = false)

    data class ValidationFailed(val detail: String) : VaultError(
        userMessage = "Validation failed (422): $detail",
        isRetryable = false
    )

    data class BadRequest(val detail: String) : VaultError(
        userMessage = "Bad request (400): $detail",
        isRetryable = false
    )

    data class BinaryFileNotEditable(val fileName: String) : VaultError(
        userMessage = "'$fileName' contains binary data and cannot be edited as text.",
        isRetryable = false
    )

    /**
     * Unlike the client-side cases, an unclassified failure is treated as retryable, and its
     * detail is shown verbatim.
     */
    data class Unknown(val detail: String) : VaultError(
        userMessage = detail,
        isRetryable = true
    )
}
