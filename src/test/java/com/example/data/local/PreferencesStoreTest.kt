package com.example.data.local

import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.domain.model.AccountStatusType
import com.example.domain.model.FirebaseSyncState
import com.example.domain.model.MaintenanceState
import com.example.domain.model.RepoConfig
import com.example.domain.model.SortOption
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultAnnouncement
import com.example.domain.model.VaultFeatureFlags
import com.example.domain.model.ViewMode
import com.example.security.AndroidKeystoreCryptoManager
import com.example.security.TokenMasker
import com.example.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var store: PreferencesStore

    private val token = "ghp_0123456789abcdefghijklmnopqrstuvwxyz"
    private val config = RepoConfig(
        owner = "Octo.Cat", repo = "x-cloud", repoUrl = "https://github.com/Octo.Cat/x-cloud", defaultBranch = "trunk",
        isPrivate = false, hasPushPermission = false, maskedToken = TokenMasker.mask(token), connectedAt = 1234L,
        repoSizeKb = 56L, isEmptyRepo = true, githubUserId = 789L
    )

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        store = PreferencesStore(context, AndroidKeystoreCryptoManager())
    }

    @Test
    fun tokenIsStoredEncryptedAndReadBack() = runBlocking {
        store.saveConnection(config, token)
        val stored = context.vaultDataStore.data.first()[stringPreferencesKey("encrypted_pat")].orEmpty()
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.contains(token))
        // A new store has no token in memory, so this one decrypts the stored text.
        assertEquals(token, PreferencesStore(context, AndroidKeystoreCryptoManager()).getDecryptedToken())
        assertEquals("ghp_••••••••wxyz", store.getRepoConfigSnapshot()?.maskedToken)
    }

    @Test
    fun savedConnectionReadsBackAndDisconnectClearsIt() = runBlocking {
        store.clearConnection()
        assertNull(store.getRepoConfigSnapshot())
        store.saveConnection(config, token)
        assertEquals(config, store.getRepoConfigSnapshot())
        store.updateFirebaseConnectionSettings(" https://db.example.test ", "https://bridge.example.test", "web-key")
        store.saveFirebaseRefreshToken(config.firebaseUserKey, "refresh-1")
        val reopened = PreferencesStore(context, AndroidKeystoreCryptoManager())
        assertEquals("refresh-1", reopened.getFirebaseRefreshToken("octo_cat"))
        assertNull(reopened.getFirebaseRefreshToken("someone_else"))

        store.clearConnection()
        assertNull(store.getRepoConfigSnapshot())
        assertNull(store.getDecryptedToken())
        assertNull(store.getFirebaseRefreshToken("octo_cat"))
        val policy = store.getPolicySnapshot()
        assertEquals("https://db.example.test" to "web-key", policy.firebaseDatabaseUrl to policy.firebaseWebApiKey)
    }

    @Test
    fun eachSettingReadsBackAsWritten() = runBlocking {
        for (mode in ViewMode.entries) { store.setViewMode(mode); assertEquals(mode, store.viewModeFlow.first()) }
        for (option in SortOption.entries) { store.setSortOption(option); assertEquals(option, store.sortOptionFlow.first()) }
        store.markAnnouncementDismissed("a:1")
        assertTrue("a:1" in store.dismissedAnnouncementKeysFlow.first())

        store.updateSyncMeta(10L, "abc123", "Synced successfully", isEmptyRepo = false, repoSizeKb = 7L)
        store.updateSyncMeta(20L, null, "Synced (Empty repository)")
        assertEquals(20L, store.lastSyncedAtFlow.first())
        assertEquals("abc123", store.lastHeadShaFlow.first())
        assertEquals("Synced (Empty repository)", store.lastSyncStatusFlow.first())

        val policy = UserPolicySnapshot(
            firebaseDatabaseUrl = "https://db.example.test", authBridgeUrl = "https://bridge.example.test",
            firebaseWebApiKey = "web-key", syncState = FirebaseSyncState.SYNCED_LIVE, syncStatusMessage = "Live",
            lastPolicySyncAt = 5L, globalDefaultLimitBytes = 2048L, customUserLimitBytes = 4096L,
            accountStatus = AccountStatusType.SUSPENDED, suspensionReason = "Abuse",
            maintenance = MaintenanceState(true, "Down", "Back soon", true, 9L),
            features = VaultFeatureFlags(false, false, false, false, 100L),
            announcements = listOf(VaultAnnouncement(id = "a", title = "T", message = "M", updatedAt = 3L))
        )
        store.savePolicySnapshot(policy)
        assertEquals(policy, store.getPolicySnapshot())
    }
}
