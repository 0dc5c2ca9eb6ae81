/*
 * Holds one announcement with its schedule and display options, and derives whether it shows now,
 * whether its image and button are usable, and a key that changes on edits.
 */
package com.example.domain.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class VaultAnnouncement(
    val id: String,
    val title: String,
    val message: String,
    val severity: AnnouncementSeverity = AnnouncementSeverity.OFFER,
    val imageUrl: String = "",
    val active: Boolean = true,
    val actionButtonEnabled: Boolean = false,
    val actionButtonText: String = "",
    val actionUrl: String = "",
    val scheduledAt: Long = 0L,
    val expiresAt: Long = 0L,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    /**
     * Uses updatedAt when positive, else createdAt, so each edit yields a new key; for example, id
     * "a" updated at 500 gives "a:500".
     */
    val dismissalKey: String
        get() = "$id:${if (updatedAt > 0L) updatedAt else createdAt}"

    fun isVisibleAt(nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!active) return false
        // A zero scheduledAt or expiresAt means no bound; the start is inclusive and the end
        // exclusive, so nowMillis equal to expiresAt hides it.
        if (scheduledAt > 0L && nowMillis < scheduledAt) return false
        if (expiresAt > 0L && nowMillis >= expiresAt) return false
        return true
    }

    // Only HTTPS URLs with a non-blank host count as valid.
    val hasValidImageUrl: Boolean
        get() {
            val raw = imageUrl.trim()
            if (raw.isEmpty()) return false
            val parsed = raw.toHttpUrlOrNull() ?: return false
            return parsed.isHttps && parsed.host.isNotBlank()
        }

    val hasValidActionButton: Boolean
        get() {
            return actionButtonEnabled &&
                actionButtonText.isNotBlank() &&
                (actionUrl.startsWith("https://", ignoreCase = true) ||
                    actionUrl.startsWith("http://", ignoreCase = true))
        }
}
