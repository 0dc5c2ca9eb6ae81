/*
 * Removes secrets from text that may reach the screen or the activity log: GitHub tokens,
 * Authorization header values, JWTs (Firebase ID tokens) and credential query parameters. Null
 * gives "", so callers can chain ifEmpty and take.
 */
package com.example.security

object TokenSanitizer {
    private const val REDACTED = "••••••••"

    private val patterns = listOf(
        Regex("github_pat_[A-Za-z0-9_]+|\\bgh[pousr]_[A-Za-z0-9]+") to REDACTED,
        Regex("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+") to REDACTED,
        Regex("(?i)(\\b(?:bearer|token)\\s+)[A-Za-z0-9._~+/=-]{16,}") to "$1$REDACTED",
        Regex("(?i)(\\b(?:auth|key|access_token|id_token|refresh_token|idtoken|refreshtoken)=)[^&\\s\"']+") to "$1$REDACTED",
    )

    fun sanitize(msg: String?): String {
        if (msg.isNullOrEmpty()) return ""
        return patterns.fold(msg) { text, (pattern, replacement) -> pattern.replace(text, replacement) }
    }
}
