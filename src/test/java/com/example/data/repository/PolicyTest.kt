package com.example.data.repository

import com.example.AppHarness
import com.example.data.remote.FirebaseAnnouncementDto
import com.example.data.remote.FirebaseVaultClient.Companion.ANNOUNCEMENTS_PATH
import com.example.data.remote.FirebaseVaultClient.Companion.MAINTENANCE_PATH
import com.example.data.remote.FirebaseVaultClient.Companion.STORAGE_LIMITS_PATH
import com.example.data.repository.FirebasePolicyRepository.Companion.APP_CONFIG_PATH
import com.example.domain.model.AccountStatusType
import com.example.domain.model.AnnouncementSeverity
import com.example.domain.model.PolicyVerificationState
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    private val h = AppHarness()
    private val db = h.standIns.database
    private val quota = h.container.quotaCoordinator

    @After
    fun close() = h.close()

    private fun sync() = runBlocking { h.repository.syncFirebasePolicy() }

    private fun refusal(op: VaultOperationType) = (runBlocking { quota.checkOperationAllowed(op) } as? VaultResult.Error)?.error

    private fun reserve(key: String, bytes: Long) = runBlocking { quota.reserveForUpload(key, "$key.bin", bytes) }

    @Test
    fun maintenanceAndSuspensionComeFromTheDatabase() {
        h.connect()
        db.write(MAINTENANCE_PATH, """{"enabled":true,"message":"Back soon","allowReadOnly":false}""")
        assertEquals(true to "Back soon", sync().maintenance.let { it.enabled to it.message })
        assertTrue(refusal(VaultOperationType.DOWNLOAD) is VaultError.MaintenanceActive)

        db.write("$MAINTENANCE_PATH/allowReadOnly", "true")
        assertTrue(sync().maintenance.allowReadOnly)
        assertEquals(null, refusal(VaultOperationType.DOWNLOAD))
        assertTrue(refusal(VaultOperationType.UPLOAD) is VaultError.MaintenanceActive)

        db.write(MAINTENANCE_PATH, "null")
        db.write("private_vault/account_status/octo", """{"status":" suspended","reason":"abuse"}""")
        assertEquals(AccountStatusType.SUSPENDED to "abuse", sync().let { it.accountStatus to it.suspensionReason })
        assertEquals(VaultError.AccountSuspended("abuse"), refusal(VaultOperationType.DOWNLOAD))
    }

    @Test
    fun announcementsAreParsedFromAMapAndFromAnArray() {
        // Before any connection: the global policy under the anonymous sign-in.
        db.write(ANNOUNCEMENTS_PATH, """{"spring":{"title":"Sale","severity":"warning"}}""")
        val announcement = sync().announcements.single()
        assertEquals(listOf("spring", "Sale", AnnouncementSeverity.WARNING), listOf(announcement.id, announcement.title, announcement.severity))
        assertEquals(PolicyVerificationState.VERIFIED, h.repository.policyVerificationState.value)
        // The stand-in stores a written array as an object keyed by index, so the real database's
        // array answer goes to the app's client directly.
        val fromArray = h.container.firebaseClient.parseStringMap<FirebaseAnnouncementDto>("""[{"title":"A"},null,{"title":"B"}]""")
        assertEquals(mapOf("0" to "A", "2" to "B"), fromArray.mapValues { it.value.title })
    }

    @Test
    fun anUnverifiablePolicyRefusesOperations() = runBlocking {
        assertTrue(h.repository.updateFirebaseSettings(" ", h.standIns.authBridgeUrl, h.standIns.webApiKey) is VaultResult.Error)
        // No database URL: the settings as they are before any were entered.
        h.container.preferencesStore.updateFirebaseConnectionSettings("", h.standIns.authBridgeUrl, h.standIns.webApiKey)
        h.repository.syncFirebasePolicy()
        assertEquals(PolicyVerificationState.UNAVAILABLE, h.repository.policyVerificationState.value)
        assertTrue(refusal(VaultOperationType.MUTATION) is VaultError.MaintenanceActive)

        h.repository.updateFirebaseSettings(h.standIns.databaseUrl, h.standIns.authBridgeUrl, h.standIns.webApiKey)
        assertEquals(PolicyVerificationState.VERIFIED, h.repository.policyVerificationState.value)
        val closedPort = ServerSocket(0).use { it.localPort }
        h.repository.updateFirebaseSettings("http://localhost:$closedPort/", h.standIns.authBridgeUrl, h.standIns.webApiKey)
        assertEquals(PolicyVerificationState.UNAVAILABLE, h.repository.policyVerificationState.value)
        assertTrue(refusal(VaultOperationType.DOWNLOAD) is VaultError.MaintenanceActive)
        assertTrue(reserve("a", 1) is VaultResult.Error)
    }

    @Test
    fun featureFlagsAndTheAllowanceGateOperations() {
        h.connect()
        db.write(APP_CONFIG_PATH, """{"defaultStorageLimitBytes":1000,"features":{"uploadsEnabled":false,
            "downloadsEnabled":false,"textEditorEnabled":false,"gitRecoveryEnabled":false}}""")
        sync()
        for (op in listOf(VaultOperationType.UPLOAD, VaultOperationType.DOWNLOAD, VaultOperationType.TEXT_EDIT, VaultOperationType.GIT_RECOVERY)) {
            assertTrue(op.name, refusal(op) is VaultError.FeatureDisabled)
        }
        assertEquals(null, refusal(VaultOperationType.MUTATION))

        db.write("$APP_CONFIG_PATH/features", "null")
        sync()
        assertTrue(reserve("a", 1000) is VaultResult.Success)
        assertTrue(reserve("b", 1).let { it is VaultResult.Error && it.error is VaultError.StorageQuotaExceeded })

        // The user's own limit wins over the global default.
        db.write("$STORAGE_LIMITS_PATH/octo", """{"limitBytes":5000}""")
        assertEquals(5000L, sync().effectiveAllowanceBytes)
        assertTrue(reserve("b", 4000) is VaultResult.Success)
        assertTrue(reserve("c", 1) is VaultResult.Error)
    }
}
