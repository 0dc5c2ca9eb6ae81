/*
 * Holds API rate-limit state, with defaults used before any header arrives.
 */
package com.example.domain.model

data class RateLimitInfo(
    val limit: Int = 5000,
    val remaining: Int = 5000,
    val resetEpochSeconds: Long = 0L,
    val hasReceivedHeader: Boolean = false
)
