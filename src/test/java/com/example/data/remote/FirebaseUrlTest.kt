package com.example.data.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FirebaseUrlTest {
    @Test
    fun rtdbUrlIsHttpsOnlyWithLoopbackWhenAllowed() {
        assertEquals(
            "https://db.example.test/private_vault/maintenance.json?auth=tok",
            FirebaseVaultClient.buildRtdbUrl("https://db.example.test/", "/private_vault/maintenance/", " tok ")
        )
        assertEquals("https://db.example.test/.json", FirebaseVaultClient.buildRtdbUrl("https://db.example.test/.json", "", null))
        assertNull(FirebaseVaultClient.buildRtdbUrl("http://db.example.test", "a", null))
        assertNull(FirebaseVaultClient.buildRtdbUrl("not a url", "a", null))
        assertNull(FirebaseVaultClient.buildRtdbUrl("http://localhost:9000", "a", null))
        assertEquals("http://localhost:9000/a.json", FirebaseVaultClient.buildRtdbUrl("http://localhost:9000", "a", null, allowLoopbackHttpForTests = true))
        assertNull(FirebaseVaultClient.buildRtdbUrl("http://db.example.test", "a", null, allowLoopbackHttpForTests = true))
    }
}
