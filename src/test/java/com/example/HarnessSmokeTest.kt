package com.example

import com.example.domain.model.PolicyVerificationState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HarnessSmokeTest {
    @Test
    fun connects() {
        AppHarness().use { h ->
            val config = h.connect()
            assertEquals("octo", config.owner)
            assertEquals(PolicyVerificationState.VERIFIED, h.repository.policyVerificationState.value)
            println("paths=" + h.remoteRepo().paths() + " commits=" + h.remoteRepo().commitMessages())
        }
    }
}
