package com.example.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TokenSanitizerTest {
    @Test
    fun secretsAreRemovedFromMessages() {
        assertEquals("", TokenSanitizer.sanitize(null))
        assertEquals("Not Found", TokenSanitizer.sanitize("Not Found"))
        val secrets = listOf(
            "ghp_0123456789abcdefghijABCDEFGHIJ012345", "github_pat_11ABCDEFG0123456789_abcdefXYZ",
            "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJ1MSJ9.c2lnbmF0dXJl", "AIzaSyA-0123456789abcdefghij"
        )
        val message = "401 for Authorization: token ${secrets[0]}, pat ${secrets[1]}, " +
            "https://db.example.test/x.json?auth=${secrets[2]} and ?key=${secrets[3]}"
        val clean = TokenSanitizer.sanitize(message)
        for (secret in secrets) assertFalse(clean, clean.contains(secret))
        assertEquals("Bearer •••••••• expired", TokenSanitizer.sanitize("Bearer ${secrets[2]} expired"))
    }
}
