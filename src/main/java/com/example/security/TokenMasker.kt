/*
 * Gives the display form of an access token: its first and last four characters around a run of
 * dots, or only dots when the token is too short to show any of it.
 */
package com.example.security

object TokenMasker {
    fun mask(token: String): String {
        val clean = token.trim()
        if (clean.length <= 12) return "••••••••"
        return clean.take(4) + "••••••••" + clean.takeLast(4)
    }
}
