/*
 * Three announcement severities; ordinals follow declaration order, OFFER first and CRITICAL last.
 */
package com.example.domain.model

enum class AnnouncementSeverity {
    OFFER,
    WARNING,
    CRITICAL
}
