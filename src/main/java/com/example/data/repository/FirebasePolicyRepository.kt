/*
 * Reads the vault policy from the Firebase Realtime Database and keeps the last verified snapshot in
 * the preferences store. It signs in first: a saved refresh token for the user, else the auth bridge
 * and a custom-token sign-in, or an anonymous sign-up before any repository is connected. It then
 * writes the device profile and reads maintenance, announcements, app config, the user's limit and
 * account status (SyncPolicyForUserBlock), merges them into a UserPolicySnapshot and saves it. When
 * any of these reads fails, the stored snapshot is kept, marked with the failure, and the
 * verification state becomes UNAVAILABLE, which callers treat as a block (fail-closed).
 */
package com.example.data.repository

import com.example.data.local.PreferencesStore
import com.example.data.remote.FirebaseAccountStatusDto
import com.example.data.remote.FirebaseAnnouncementDto
import com.example.data.remote.FirebaseAppConfigDto
import com.example.data.remote.FirebaseHttpResult
import com.example.data.remote.FirebaseMaintenanceDto
import com.example.data.remote.FirebaseStorageLimitDto
import com.example.data.remote.FirebaseStorageUsageWriteDto
import com.example.data.remote.FirebaseUserProfileWriteDto
import com.example.data.remote.FirebaseVaultClient
import com.example.domain.model.AccountStatusType
import com.example.domain.model.AnnouncementSeverity
import com.example.domain.model.FirebaseSyncState
import com.example.domain.model.MaintenanceState
import com.example.domain.model.PolicyVerificationState
import com.example.domain.model.RepoConfig
import com.example.domain.model.StorageStats
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultAnnouncement
import com.example.domain.model.VaultError
import com.example.domain.model.VaultFeatureFlags
import com.example.domain.model.VaultResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the sign-in session and the two verification flows in memory, while the preferences store
 * keeps the snapshot. Both sync and report calls go through signIn, so they share the cached ID
 * token.
 */
class FirebasePolicyRepository(
    internal val client: FirebaseVaultClient,
    private val preferencesStore: PreferencesStore
) {
    /**
     * Emits whatever snapshot the store holds, so success and failure paths both reach observers
     * through savePolicySnapshot.
     */
    val policyFlow: Flow<UserPolicySnapshot> = preferencesStore.policySnapshotFlow

    /**
     * Starts as VERIFYING, so nothing counts as verified until a sync completes in this process.
     */
    private val _verificationState = MutableStateFlow(PolicyVerificationState.VERIFYING)
    val verificationState: StateFlow<PolicyVerificationState> = _verificationState.asStateFlow()

    /**
     * Holds the message from the last fail() call, and is reset to null only by a fully successful
     * sync.
     */
    private val _lastVerificationError = MutableStateFlow<String?>(null)
    val lastVerificationError: StateFlow<String?> = _lastVerificationError.asStateFlow()

    /**
     * The user key of the last sign-in ("" when anonymous), its ID token and when that token
     * expires (a minute early), so an expired token is replaced instead of failing the next reads.
     */
    @Volatile
    private var session: Triple<String, String, Long>? = null

    /**
     * Receives the five results of SyncPolicyForUserBlock, which syncPolicyForUser destructures in
     * order.
     */
    data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

    /**
     * Reads the stored snapshot without contacting Firebase.
     */
    suspend fun getPolicySnapshot(): UserPolicySnapshot = preferencesStore.getPolicySnapshot()

    /** Pre-connect check: maintenance, announcements and app config under an anonymous sign-in. */
    suspend fun syncGlobalPolicyOnly(): UserPolicySnapshot = syncPolicyForUser(null, null)

    /**
     * Signs in and runs all policy reads. It saves a new snapshot only when every read succeeds;
     * otherwise it returns the stored one marked with the failure through fail(). A null config
     * limits it to the global reads under an anonymous or empty token.
     */
    suspend fun syncPolicyForUser(config: RepoConfig?, token: String?): UserPolicySnapshot {
        val stored = preferencesStore.getPolicySnapshot()
        /**
         * Set before any early return, so observers see VERIFYING during the sync and then
         * VERIFIED or UNAVAILABLE.
         */
        _verificationState.value = PolicyVerificationState.VERIFYING
        val dbUrl = stored.firebaseDatabaseUrl.trim()
        /**
         * With no URL there is nothing to read, so the sync ends as NOT_SYNCED and verification as
         * UNAVAILABLE.
         */
        if (dbUrl.isEmpty()) {
            return fail(stored, FirebaseSyncState.NOT_SYNCED, "Firebase database URL is not configured.")
        }
        /**
         * A blank key becomes null here, so the block receives no user key for an unconnected or
         * keyless config.
         */
        val userKey = config?.firebaseUserKey?.takeIf { it.isNotBlank() }
        /**
         * May return an empty string; the reads still go out and the database's rules decide
         * whether they pass.
         */
        val idToken = signIn(stored, config, token)
        val now = System.currentTimeMillis()
        /**
         * The app-config read is started with async before the block runs and is awaited after it,
         * so both run within one coroutineScope. A thrown exception in either cancels the other.
         */
        val (appConfigResult, blockResults) = coroutineScope {
            val appConfig = async { withTransientRetry { client.getJsonNode(dbUrl, APP_CONFIG_PATH, idToken) } }
            // The block receives this scope and the same timestamp, so its writes and reads share
            // the now used for lastPolicySyncAt.
            val results = SyncPolicyForUserBlock(this@FirebasePolicyRepository, userKey, idToken, dbUrl, config, now).invoke(this)
            appConfig.await() to results
        }
        /**
         * The first result is dropped because it is the profile write, as the comment below
         * explains.
         */
        val (_, maintenance, announcements, limit, status) = blockResults
        // The profile write is a report, not a policy read, so its failure does not unverify.
        val failure = listOfNotNull(appConfigResult, maintenance, announcements, limit, status)
            .firstOrNull { it !is FirebaseHttpResult.Success }
        if (failure != null) {
            // 401 and 403 become AUTH_REQUIRED and other HTTP codes become ERROR. A network
            // failure is reported as OFFLINE_CACHED, because the stored snapshot stays in effect.
            // The Success branch cannot be reached after the filter but keeps the when exhaustive.
            return when (failure) {
                is FirebaseHttpResult.HttpError -> fail(
                    stored,
                    if (failure.code == 401 || failure.code == 403) FirebaseSyncState.AUTH_REQUIRED else FirebaseSyncState.ERROR,
                    "Firebase policy read failed (${failure.code}): ${failure.message}"
                )
                is FirebaseHttpResult.NetworkError -> fail(stored, FirebaseSyncState.OFFLINE_CACHED, failure.message)
                is FirebaseHttpResult.Success -> stored
            }
        }

        /**
         * Every read succeeded at this point, but a node may hold no data, so each parsed DTO can
         * be null and falls back to a default below.
         */
        val appConfig = client.parseObject<FirebaseAppConfigDto>(appConfigResult.dataOrNull())
        val maintenanceDto = client.parseObject<FirebaseMaintenanceDto>(maintenance.dataOrNull())
        val statusDto = client.parseObject<FirebaseAccountStatusDto>(status?.dataOrNull())
        val featuresDto = appConfig?.features
        val defaults = VaultFeatureFlags()
        /**
         * Builds the snapshot from the stored one, so fields not set here carry over. Only a
         * status that equals SUSPENDED after trim and uppercase suspends: " suspended " gives
         * SUSPENDED, while a missing or other value gives ACTIVE. maxSingleFileBytes takes the
         * features value, then the top-level app-config value, then the default.
         */
        val snapshot = stored.copy(
            syncState = FirebaseSyncState.SYNCED_LIVE,
            syncStatusMessage = "Policy synchronized with Firebase",
            lastPolicySyncAt = now,
            globalDefaultLimitBytes = appConfig?.defaultStorageLimitBytes ?: UserPolicySnapshot.DEFAULT_STORAGE_ALLOWANCE_BYTES,
            customUserLimitBytes = client.parseObject<FirebaseStorageLimitDto>(limit?.dataOrNull())?.limitBytes,
            accountStatus = if (statusDto?.status?.trim()?.uppercase() == AccountStatusType.SUSPENDED.name) {
                AccountStatusType.SUSPENDED
            } else {
                AccountStatusType.ACTIVE
            },
            suspensionReason = statusDto?.reason,
            maintenance = MaintenanceState(
                enabled = maintenanceDto?.enabled ?: false,
                title = maintenanceDto?.title ?: MaintenanceState().title,
                message = maintenanceDto?.message.orEmpty(),
                allowReadOnly = maintenanceDto?.allowReadOnly ?: false,
                updatedAt = maintenanceDto?.updatedAt ?: 0L
            ),
            features = VaultFeatureFlags(
                uploadsEnabled = featuresDto?.uploadsEnabled ?: defaults.uploadsEnabled,
                downloadsEnabled = featuresDto?.downloadsEnabled ?: defaults.downloadsEnabled,
                textEditorEnabled = featuresDto?.textEditorEnabled ?: defaults.textEditorEnabled,
                gitRecoveryEnabled = featuresDto?.gitRecoveryEnabled ?: defaults.gitRecoveryEnabled,
                maxSingleFileBytes = featuresDto?.maxSingleFileBytes ?: appConfig?.maxSingleFileBytes ?: defaults.maxSingleFileBytes
            ),
            announcements = client.parseStringMap<FirebaseAnnouncementDto>(announcements.dataOrNull())
                .map { (key, dto) -> dto.toAnnouncement(key) }
        )
        /**
         * The snapshot is saved before the state turns VERIFIED, so the flow already holds the new
         * policy when observers see VERIFIED.
         */
        preferencesStore.savePolicySnapshot(snapshot)
        _lastVerificationError.value = null
        _verificationState.value = PolicyVerificationState.VERIFIED
        return snapshot
    }

    /**
     * Validates and stores new connection settings. It rejects a blank or unaccepted database URL
     * before anything is saved.
     */
    suspend fun updateFirebaseConnectionSettings(
        databaseUrl: String,
        authBridgeUrl: String,
        webApiKey: String
    ): VaultResult<Unit> {
        if (databaseUrl.isBlank()) {
            return VaultResult.Error(VaultError.InvalidInput("Enter the Firebase Realtime Database URL."))
        }
        if (!client.acceptsDatabaseUrl(databaseUrl)) {
            return VaultResult.Error(VaultError.InvalidInput("Invalid HTTPS Firebase URL."))
        }
        preferencesStore.updateFirebaseConnectionSettings(databaseUrl, authBridgeUrl, webApiKey)
        // The cached ID token came from the old settings, so it is dropped and the next call signs
        // in again.
        clearSession()
        return VaultResult.Success(Unit)
    }

    /**
     * Best effort: it marks the user's device profile as disconnected and ignores the result.
     */
    suspend fun reportDisconnect(config: RepoConfig) {
        // Without a session there is no token to write with, so nothing is sent.
        val (userKey, idToken) = session ?: return
        // Writes only when the cached session belongs to this config's user, so one user's token
        // never updates another user's profile.
        if (userKey != config.firebaseUserKey) return
        val dbUrl = preferencesStore.getPolicySnapshot().firebaseDatabaseUrl
        withTransientRetry {
            client.patchJsonNode(
                dbUrl,
                "private_vault/device_profiles/$userKey",
                "{\"repoConnected\":false,\"lastSeenAt\":${System.currentTimeMillis()}}",
                idToken
            )
        }
    }

    fun clearSession() {
        session = null
    }

    /**
     * Writes measured storage figures under the user's key. It returns quietly when no database
     * URL is set, and writes even if signIn yields an empty token.
     */
    suspend fun reportVerifiedStorageUsage(config: RepoConfig, stats: StorageStats, token: String?) {
        val stored = preferencesStore.getPolicySnapshot()
        if (stored.firebaseDatabaseUrl.isBlank()) return
        val idToken = signIn(stored, config, token)
        val usage = FirebaseStorageUsageWriteDto(
            measuredBytes = stats.measuredBytes,
            repoSizeKb = stats.repoSizeKb,
            fileCount = stats.totalFiles,
            folderCount = stats.totalFolders,
            verifiedAt = System.currentTimeMillis(),
            verificationSource = "device_index"
        )
        withTransientRetry {
            client.setJsonNode(
                stored.firebaseDatabaseUrl,
                "$STORAGE_USAGE_PATH/${config.firebaseUserKey}",
                client.moshi.adapter(FirebaseStorageUsageWriteDto::class.java).toJson(usage),
                idToken
            )
        }
    }

    /** Retries network failures and server errors twice, with a short growing pause. */
    suspend fun <T> withTransientRetry(block: suspend () -> FirebaseHttpResult<T>): FirebaseHttpResult<T> {
        // attempt counts transient failures. The block runs at most three times, with 300 ms
        // before the second try and 600 ms before the third. A 4xx or a success returns at once.
        var attempt = 0
        while (true) {
            val result = block()
            val transient = result is FirebaseHttpResult.NetworkError ||
                (result is FirebaseHttpResult.HttpError && result.code >= 500)
            if (!transient || ++attempt >= 3) return result
            delay(300L * attempt)
        }
    }

    /**
     * Serializes the profile written during sync. authUid is decoded from the cached ID token, so
     * it depends on signIn having run first and is derived from null when no session exists.
     */
    suspend fun buildProfileBody(config: RepoConfig, now: Long): String {
        val profile = FirebaseUserProfileWriteDto(
            githubUsername = config.owner,
            githubUserId = config.githubUserId,
            repoName = config.repo,
            repoUrl = config.repoUrl,
            repoConnected = true,
            appVersion = APP_VERSION,
            createdAt = preferencesStore.getOrInitUserCreatedAt(config.firebaseUserKey, now),
            lastSeenAt = now,
            lastSyncAt = now,
            authUid = client.decodeJwtSubject(session?.second)
        )
        return client.moshi.adapter(FirebaseUserProfileWriteDto::class.java).toJson(profile)
    }

    /**
     * Returns an ID token, or "" when none can be had, so the reads go out without auth and the
     * database decides. A connected user signs in through a saved refresh token, else the auth
     * bridge; before a connection the sign-in is anonymous.
     */
    private suspend fun signIn(stored: UserPolicySnapshot, config: RepoConfig?, githubToken: String?): String {
        // An anonymous sign-in uses the empty key, so its cached session is reused only by other
        // calls made without a user key.
        val userKey = config?.firebaseUserKey.orEmpty()
        // The cached token is returned only when the user matches and the early expiry time has
        // not passed.
        session?.let { (key, idToken, expiresAt) -> if (key == userKey && System.currentTimeMillis() < expiresAt) return idToken }
        val apiKey = stored.firebaseWebApiKey
        // Without a web API key no sign-in is possible, so the reads go out unauthenticated.
        if (apiKey.isBlank()) return ""
        val auth = if (config == null || userKey.isBlank()) {
            client.signInAnonymouslyIfEnabled(apiKey)
        } else {
            // The saved refresh token is tried first, and the bridge exchange is used only when
            // there is no refresh token or the refresh fails.
            val refreshToken = preferencesStore.getFirebaseRefreshToken(userKey)
            val refreshed = refreshToken?.let { client.refreshIdToken(apiKey, it) }
            if (refreshed is FirebaseHttpResult.Success) {
                refreshed
            } else if (githubToken.isNullOrBlank() || stored.authBridgeUrl.isBlank()) {
                return ""
            } else {
                // The bridge turns the GitHub token into a custom token, which is then exchanged
                // for an ID token. HTTP and network failures pass through and end as the empty
                // token below.
                when (val bridge = client.exchangeGitHubTokenForCustomToken(stored.authBridgeUrl, githubToken, config.owner)) {
                    is FirebaseHttpResult.Success -> client.signInWithCustomToken(apiKey, bridge.data.customToken.orEmpty())
                    is FirebaseHttpResult.HttpError -> bridge
                    is FirebaseHttpResult.NetworkError -> bridge
                }
            }
        }
        // Any failure or a missing ID token yields "" instead of an error, which leaves the
        // verdict to the reads that follow.
        val tokens = (auth as? FirebaseHttpResult.Success)?.data ?: return ""
        val idToken = tokens.idToken ?: return ""
        // Only a keyed user gets a stored refresh token; anonymous tokens are never persisted.
        if (userKey.isNotBlank() && !tokens.refreshToken.isNullOrBlank()) {
            preferencesStore.saveFirebaseRefreshToken(userKey, tokens.refreshToken)
        }
        // expiresIn is in seconds and one minute is taken off. "3600" gives now + (3600 − 60) ×
        // 1000 = now + 3,540,000 ms, while a missing or non-numeric value gives now − 60,000, so
        // the token is not reused.
        session = Triple(userKey, idToken, System.currentTimeMillis() + ((tokens.expiresIn?.toLongOrNull() ?: 0L) - 60L) * 1000L)
        return idToken
    }

    /**
     * Shared failure path: it keeps the stored policy data, records state and message, and sets
     * UNAVAILABLE. It drops the session, so the next sync signs in fresh.
     */
    private suspend fun fail(stored: UserPolicySnapshot, state: FirebaseSyncState, message: String): UserPolicySnapshot {
        val snapshot = stored.copy(syncState = state, syncStatusMessage = message)
        session = null
        preferencesStore.savePolicySnapshot(snapshot)
        _lastVerificationError.value = message
        _verificationState.value = PolicyVerificationState.UNAVAILABLE
        return snapshot
    }

    /**
     * Defined on a nullable receiver, so both a missing result and a failed one give null.
     */
    private fun FirebaseHttpResult<String>?.dataOrNull(): String? = (this as? FirebaseHttpResult.Success)?.data

    /**
     * Missing fields get defaults: the id falls back to the map key, an unknown or missing
     * severity becomes OFFER, active defaults to true and timestamps default to 0.
     */
    private fun FirebaseAnnouncementDto.toAnnouncement(key: String) = VaultAnnouncement(
        id = id ?: key,
        title = title.orEmpty(),
        message = message.orEmpty(),
        severity = AnnouncementSeverity.entries.firstOrNull { it.name == severity?.trim()?.uppercase() } ?: AnnouncementSeverity.OFFER,
        imageUrl = imageUrl.orEmpty(),
        active = active ?: true,
        actionButtonEnabled = actionButtonEnabled ?: false,
        actionButtonText = actionButtonText.orEmpty(),
        actionUrl = actionUrl.orEmpty(),
        scheduledAt = scheduledAt ?: 0L,
        expiresAt = expiresAt ?: 0L,
        createdAt = createdAt ?: 0L,
        updatedAt = updatedAt ?: 0L
    )

    companion object {
        const val APP_CONFIG_PATH = "private_vault/app_config"
        const val STORAGE_USAGE_PATH = "private_vault/storage_usage"
        private const val APP_VERSION = "5.0"
    }
}
