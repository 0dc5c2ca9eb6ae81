/*
 * Persists the repository connection, sync metadata, display preferences and a cached remote
 * policy snapshot in one Preferences DataStore, and exposes each as a Flow that fills in defaults
 * for absent keys. Each writer is a suspend function that runs a single edit transaction, so the
 * flows see all of a write's keys together or none of them. Tokens pass through CryptoManager
 * before they are stored. The plain access token is also held in an in-memory AtomicReference,
 * which saveConnection, updateToken and getDecryptedToken fill and clearConnection empties.
 * Announcement lists and dismissed keys are stored as JSON strings through Moshi, and parse
 * failures fall back to empty collections instead of throwing.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.remote.FirebaseEndpointConfig
import com.example.domain.model.AccountStatusType
import com.example.domain.model.FirebaseSyncState
import com.example.domain.model.MaintenanceState
import com.example.domain.model.RepoConfig
import com.example.domain.model.SortOption
import com.example.domain.model.ThemeMode
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultAnnouncement
import com.example.domain.model.VaultFeatureFlags
import com.example.domain.model.ViewMode
import com.example.security.CryptoManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PreferencesStore(
    private val context: Context,
    private val cryptoManager: CryptoManager
) {

    /**
     * The string names are the identifiers on disk, so renaming one abandons any value already
     * stored under the old name.
     */
    private object Keys {
        val OWNER = stringPreferencesKey("repo_owner")
        val REPO = stringPreferencesKey("repo_name")
        val REPO_URL = stringPreferencesKey("repo_url")
        val BRANCH = stringPreferencesKey("default_branch")
        val IS_PRIVATE = booleanPreferencesKey("is_private")
        val HAS_PUSH = booleanPreferencesKey("has_push")
        /**
         * Holds CryptoManager output, never the raw token; the masked form beside it is kept for
         * display without decrypting.
         */
        val ENCRYPTED_TOKEN = stringPreferencesKey("encrypted_pat")
        val MASKED_TOKEN = stringPreferencesKey("masked_pat")
        val CONNECTED_AT = longPreferencesKey("connected_at")
        val REPO_SIZE_KB = longPreferencesKey("repo_size_kb")
        val IS_EMPTY_REPO = booleanPreferencesKey("is_empty_repo")
        val GITHUB_USER_ID = longPreferencesKey("github_user_id")

        val THEME_MODE = stringPreferencesKey("theme_mode")
        val VIEW_MODE = stringPreferencesKey("view_mode")
        val SORT_OPTION = stringPreferencesKey("sort_option")
        val LAST_SYNCED_AT = longPreferencesKey("last_synced_at")
        val LAST_HEAD_SHA = stringPreferencesKey("last_head_sha")
        val LAST_SYNC_STATUS = stringPreferencesKey("last_sync_status")
        val REDUCE_ANIMATIONS = booleanPreferencesKey("reduce_animations")

        val FB_DB_URL = stringPreferencesKey("fb_db_url")
        val FB_AUTH_BRIDGE_URL = stringPreferencesKey("fb_auth_bridge_url")
        val FB_WEB_API_KEY = stringPreferencesKey("fb_web_api_key")
        val FB_SYNC_STATE = stringPreferencesKey("fb_sync_state")
        val FB_SYNC_MSG = stringPreferencesKey("fb_sync_msg")
        val FB_LAST_SYNC_AT = longPreferencesKey("fb_last_sync_at")
        val FB_GLOBAL_LIMIT_BYTES = longPreferencesKey("fb_global_limit_bytes")
        val FB_CUSTOM_LIMIT_BYTES = longPreferencesKey("fb_custom_limit_bytes")
        val FB_ACCOUNT_STATUS = stringPreferencesKey("fb_account_status")
        val FB_SUSPENSION_REASON = stringPreferencesKey("fb_suspension_reason")

        val FB_MAINT_ENABLED = booleanPreferencesKey("fb_maint_enabled")
        val FB_MAINT_TITLE = stringPreferencesKey("fb_maint_title")
        val FB_MAINT_MESSAGE = stringPreferencesKey("fb_maint_message")
        val FB_MAINT_READ_ONLY = booleanPreferencesKey("fb_maint_read_only")
        val FB_MAINT_UPDATED_AT = longPreferencesKey("fb_maint_updated_at")

        val FB_FEAT_UPLOADS = booleanPreferencesKey("fb_feat_uploads")
        val FB_FEAT_DOWNLOADS = booleanPreferencesKey("fb_feat_downloads")
        val FB_FEAT_TEXT_EDITOR = booleanPreferencesKey("fb_feat_text_editor")
        val FB_FEAT_GIT_RECOVERY = booleanPreferencesKey("fb_feat_git_recovery")
        val FB_FEAT_MAX_FILE_BYTES = longPreferencesKey("fb_feat_max_file_bytes")
        val FB_ANNOUNCEMENTS_JSON = stringPreferencesKey("fb_announcements_json")
        val FB_REFRESH_TOKEN_ENC = stringPreferencesKey("fb_refresh_token_enc")
        val FB_REFRESH_USER_KEY = stringPreferencesKey("fb_refresh_user_key")

        // Creation timestamp anchored to a user
        val USER_CREATED_AT = longPreferencesKey("user_created_at")
        // Track which user this timestamp belongs to so it resets on account switch
        val USER_CREATED_OWNER = stringPreferencesKey("user_created_owner")


        /**
         * Kept apart from FB_ANNOUNCEMENTS_JSON, so saving a new policy snapshot does not reset
         * which announcements were dismissed.
         */
        val DISMISSED_ANNOUNCEMENTS_JSON = stringPreferencesKey("dismissed_announcements_json")
    }

    /**
     * KotlinJsonAdapterFactory is added last, so its reflection adapters serve only the types that
     * no earlier adapter handles.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
    /**
     * A parameterized Type is needed because the element type of List is erased at runtime and
     * Moshi could not otherwise build the VaultAnnouncement list adapter.
     */
    private val announcementListType = Types.newParameterizedType(List::class.java, VaultAnnouncement::class.java)
    private val announcementAdapter = moshi.adapter<List<VaultAnnouncement>>(announcementListType)

    /**
     * Emits null when the connection is incomplete. Only owner, repo and a non-blank token are
     * required, and every other field falls back to a default.
     */
    val repoConfigFlow: Flow<RepoConfig?> = context.vaultDataStore.data.map { preferences ->
        val config = run {
            // `return@run null` leaves only the `run` block, so a missing owner, repo or token
            // still emits null rather than skipping the emission.
            val owner = preferences[Keys.OWNER] ?: return@run null
            val repo = preferences[Keys.REPO] ?: return@run null
            val encryptedToken = preferences[Keys.ENCRYPTED_TOKEN] ?: return@run null
            // A stored but blank token, such as "" or "  ", counts as not connected.
            if (encryptedToken.isBlank()) return@run null
            RepoConfig(
                owner = owner,
                repo = repo,
                repoUrl = preferences[Keys.REPO_URL] ?: "https://github.com/$owner/$repo",
                defaultBranch = preferences[Keys.BRANCH] ?: "main",
                isPrivate = preferences[Keys.IS_PRIVATE] ?: true,
                hasPushPermission = preferences[Keys.HAS_PUSH] ?: true,
                maskedToken = preferences[Keys.MASKED_TOKEN] ?: "••••••••",
                connectedAt = preferences[Keys.CONNECTED_AT] ?: 0L,
                repoSizeKb = preferences[Keys.REPO_SIZE_KB] ?: 0L,
                isEmptyRepo = preferences[Keys.IS_EMPTY_REPO] ?: false,
                githubUserId = preferences[Keys.GITHUB_USER_ID] ?: 0L
            )
        }
        // Emits on every upstream change, including keys unrelated to the config, so equal
        // configs can arrive back to back.
        config
    }

    /**
     * Rebuilds the whole snapshot on every DataStore change, so savePolicySnapshot and this
     * mapping must stay in step key for key.
     */
    val policySnapshotFlow: Flow<UserPolicySnapshot> = context.vaultDataStore.data.map { preferences ->
        val announcements = runCatching {
            // An absent key, a JSON parse exception and a null adapter result all end as an
            // empty list.
            preferences[Keys.FB_ANNOUNCEMENTS_JSON]?.let {
                announcementAdapter.fromJson(it)
            }
        }.getOrNull() ?: emptyList()

        // Each non-positive size limit is treated differently. `globalDefaultLimitBytes` falls
        // back to 1024 × 1024 × 1024 = 1,073,741,824 bytes, `customUserLimitBytes` becomes
        // null, and `maxSingleFileBytes` becomes 0. A blank database URL falls back to
        // `FirebaseEndpointConfig.DEFAULT_DATABASE_URL`. A stored enum name that matches no
        // constant makes `valueOf` throw, so "FOO" gives `NOT_SYNCED` or `ACTIVE`. When their
        // keys are absent, feature flags default to allowed, while maintenance defaults to
        // disabled with the title "Scheduled Maintenance". `allowReadOnly` is read from the
        // `FB_MAINT_READ_ONLY` key.
        val snapshot = UserPolicySnapshot(
            firebaseDatabaseUrl = preferences[Keys.FB_DB_URL]?.takeIf { it.isNotBlank() } ?: FirebaseEndpointConfig.DEFAULT_DATABASE_URL.orEmpty(),
            authBridgeUrl = preferences[Keys.FB_AUTH_BRIDGE_URL] ?: "",
            firebaseWebApiKey = preferences[Keys.FB_WEB_API_KEY] ?: "",
            syncState = runCatching { FirebaseSyncState.valueOf(preferences[Keys.FB_SYNC_STATE] ?: FirebaseSyncState.NOT_SYNCED.name) }.getOrDefault(FirebaseSyncState.NOT_SYNCED),
            syncStatusMessage = preferences[Keys.FB_SYNC_MSG] ?: "Not yet synchronized with Firebase",
            lastPolicySyncAt = preferences[Keys.FB_LAST_SYNC_AT] ?: 0L,
            globalDefaultLimitBytes = preferences[Keys.FB_GLOBAL_LIMIT_BYTES]?.takeIf { it > 0L } ?: UserPolicySnapshot.DEFAULT_STORAGE_ALLOWANCE_BYTES,
            customUserLimitBytes = preferences[Keys.FB_CUSTOM_LIMIT_BYTES]?.takeIf { it > 0L },
            accountStatus = runCatching { AccountStatusType.valueOf(preferences[Keys.FB_ACCOUNT_STATUS] ?: AccountStatusType.ACTIVE.name) }.getOrDefault(AccountStatusType.ACTIVE),
            suspensionReason = preferences[Keys.FB_SUSPENSION_REASON],
            maintenance = MaintenanceState(
                enabled = preferences[Keys.FB_MAINT_ENABLED] ?: false,
                title = preferences[Keys.FB_MAINT_TITLE]?.takeIf { it.isNotBlank() } ?: "Scheduled Maintenance",
                message = preferences[Keys.FB_MAINT_MESSAGE] ?: "",
                allowReadOnly = preferences[Keys.FB_MAINT_READ_ONLY] ?: false,
                updatedAt = preferences[Keys.FB_MAINT_UPDATED_AT] ?: 0L
            ),
            features = VaultFeatureFlags(
                uploadsEnabled = preferences[Keys.FB_FEAT_UPLOADS] ?: true,
                downloadsEnabled = preferences[Keys.FB_FEAT_DOWNLOADS] ?: true,
                textEditorEnabled = preferences[Keys.FB_FEAT_TEXT_EDITOR] ?: true,
                gitRecoveryEnabled = preferences[Keys.FB_FEAT_GIT_RECOVERY] ?: true,
                maxSingleFileBytes = preferences[Keys.FB_FEAT_MAX_FILE_BYTES]?.takeIf { it > 0L } ?: 0L
            ),
            announcements = announcements
        )
        // No deduplication happens here, so a change to any preference key emits a new
        // snapshot even when every field is unchanged. Collectors wanting only real changes
        // must filter downstream.
        snapshot
    }

    /**
     * Each flow matches the enum names written by its setter.
     */
    val themeModeFlow: Flow<ThemeMode> = context.vaultDataStore.data.map { value ->
        // A missing key or an unknown stored name such as "X" both resolve to SYSTEM.
        try {
            ThemeMode.valueOf(value[Keys.THEME_MODE] ?: ThemeMode.SYSTEM.name)
        } catch (e: Throwable) {
            ThemeMode.SYSTEM
        }
    }

    val viewModeFlow: Flow<ViewMode> = context.vaultDataStore.data.map { value ->
        // A missing key or an unknown stored name such as "X" both resolve to LIST.
        try {
            ViewMode.valueOf(value[Keys.VIEW_MODE] ?: ViewMode.LIST.name)
        } catch (e: Throwable) {
            ViewMode.LIST
        }
    }

    val sortOptionFlow: Flow<SortOption> = context.vaultDataStore.data.map { value ->
        // A missing key or an unknown stored name such as "X" both resolve to NAME_ASC.
        try {
            SortOption.valueOf(value[Keys.SORT_OPTION] ?: SortOption.NAME_ASC.name)
        } catch (e: Throwable) {
            SortOption.NAME_ASC
        }
    }

    /**
     * These four read raw values and give 0, null, "Ready" or false when no sync or setting has
     * been stored yet.
     */
    val lastSyncedAtFlow: Flow<Long> = context.vaultDataStore.data.map { it[Keys.LAST_SYNCED_AT] ?: 0L }
    val lastHeadShaFlow: Flow<String?> = context.vaultDataStore.data.map { it[Keys.LAST_HEAD_SHA] }
    val lastSyncStatusFlow: Flow<String> = context.vaultDataStore.data.map { it[Keys.LAST_SYNC_STATUS] ?: "Ready" }
    val reduceAnimationsFlow: Flow<Boolean> = context.vaultDataStore.data.map { it[Keys.REDUCE_ANIMATIONS] ?: false }


    // In-memory cache of the plain token; cleared by clearConnection.
    private val cachedPlainToken = AtomicReference<String?>(null)

    /**
     * The raw token is cached before encryption and storage, so getCachedTokenFast returns the new
     * token at once. Sync metadata and display settings are left untouched. It also records a
     * per-user creation time the first time a user key connects.
     */
    suspend fun saveConnection(config: RepoConfig, rawToken: String) {
        cachedPlainToken.set(rawToken)
        val encrypted = cryptoManager.encrypt(rawToken)
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.OWNER] = config.owner
            prefs[Keys.REPO] = config.repo
            prefs[Keys.REPO_URL] = config.repoUrl
            prefs[Keys.BRANCH] = config.defaultBranch
            prefs[Keys.IS_PRIVATE] = config.isPrivate
            prefs[Keys.HAS_PUSH] = config.hasPushPermission
            prefs[Keys.ENCRYPTED_TOKEN] = encrypted
            prefs[Keys.MASKED_TOKEN] = config.maskedToken
            prefs[Keys.CONNECTED_AT] = config.connectedAt
            prefs[Keys.REPO_SIZE_KB] = config.repoSizeKb
            prefs[Keys.IS_EMPTY_REPO] = config.isEmptyRepo
            prefs[Keys.GITHUB_USER_ID] = config.githubUserId
            val userKey = config.firebaseUserKey
            // Example: the stored owner is u1 with time 5000. Reconnecting as u1 keeps 5000. A different
            // key, or a stored time that is 0 or missing, replaces both values.
            val existingCreatedOwner = prefs[Keys.USER_CREATED_OWNER]
            val existingCreatedAt = prefs[Keys.USER_CREATED_AT] ?: 0L
            // Only record a creation time when none exists yet for this user
            if (existingCreatedOwner != userKey || existingCreatedAt <= 0L) {
                prefs[Keys.USER_CREATED_OWNER] = userKey
                // A connectedAt of 0 or less falls back to the current clock time.
                prefs[Keys.USER_CREATED_AT] = config.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            }
        }
    }

    /**
     * Returns the user-anchored account creation timestamp.
     * On first call per user, we persist `fallbackMillis` (= "now").
     * Subsequent calls for the same user always return the saved value.
     * For a different user (account switch), we reset.
     */
    suspend fun getOrInitUserCreatedAt(userKey: String, fallbackMillis: Long = System.currentTimeMillis()): Long {
        // Example: with owner "u1" and timestamp 1000 stored, a call for "u1" returns 1000, while
        // a call for "u2" with fallback 5000 overwrites both keys and returns 5000.
        val prefs = context.vaultDataStore.data.first()
        val existingOwner = prefs[Keys.USER_CREATED_OWNER]
        val existingTs = prefs[Keys.USER_CREATED_AT] ?: 0L
        // A stored timestamp of 0 counts as unset, so the same user is re-initialised in that
        // case.
        if (existingOwner == userKey && existingTs > 0L) return existingTs
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.USER_CREATED_OWNER] = userKey
            prefs[Keys.USER_CREATED_AT] = fallbackMillis
        }
        return fallbackMillis
    }

    /** Update only the token. */
    suspend fun updateToken(rawToken: String, maskedToken: String) {
        // Only the two token keys change, so repository fields stay as saveConnection left them.
        cachedPlainToken.set(rawToken)
        val encrypted = cryptoManager.encrypt(rawToken)
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.ENCRYPTED_TOKEN] = encrypted
            prefs[Keys.MASKED_TOKEN] = maskedToken
        }
    }

    /**
     * Does not suspend or read storage, so it returns null until saveConnection, updateToken or
     * getDecryptedToken has run in this process, and again after clearConnection.
     */
    fun getCachedTokenFast(): String? {
        return cachedPlainToken.get()
    }

    /**
     * Decrypt the stored PAT on demand. The result is cached in-memory until `clearConnection`
     * is called. Returns null if not connected.
     */
    suspend fun getDecryptedToken(): String? {
        // A cache hit skips both the DataStore read and decryption.
        cachedPlainToken.get()?.let { return it }
        val prefs = context.vaultDataStore.data.first()
        val enc = prefs[Keys.ENCRYPTED_TOKEN] ?: return null
        // Caching the result means later calls, and getCachedTokenFast, skip decryption.
        return cryptoManager.decrypt(enc).also { cachedPlainToken.set(it) }
    }

    /**
     * first() takes the current stored state and stops collecting, giving a one-off read.
     */
    suspend fun getRepoConfigSnapshot(): RepoConfig? {
        return repoConfigFlow.first()
    }

    suspend fun getPolicySnapshot(): UserPolicySnapshot {
        return policySnapshotFlow.first()
    }

    /** Returns cached refresh token only when it matches the current user key. */
    suspend fun getFirebaseRefreshToken(userKey: String): String? {
        val prefs = context.vaultDataStore.data.first()
        // A missing or different stored user key returns null, so one account's refresh token is
        // never handed to another.
        if (prefs[Keys.FB_REFRESH_USER_KEY] != userKey) return null
        val enc = prefs[Keys.FB_REFRESH_TOKEN_ENC] ?: return null
        // A decryption failure is turned into null rather than thrown.
        return runCatching { cryptoManager.decrypt(enc) }.getOrNull()
    }

    suspend fun saveFirebaseRefreshToken(userKey: String, refreshToken: String?) {
        // The token and its user key are written in one transaction, so getFirebaseRefreshToken
        // never sees a token paired with a stale user key.
        context.vaultDataStore.edit { prefs ->
            // Null, empty or blank tokens clear both keys, keeping them set or absent together.
            if (refreshToken.isNullOrBlank()) {
                prefs.remove(Keys.FB_REFRESH_TOKEN_ENC)
                prefs.remove(Keys.FB_REFRESH_USER_KEY)
            } else {
                prefs[Keys.FB_REFRESH_USER_KEY] = userKey
                prefs[Keys.FB_REFRESH_TOKEN_ENC] = cryptoManager.encrypt(refreshToken)
            }
        }
    }

    suspend fun updateFirebaseConnectionSettings(
        databaseUrl: String,
        authBridgeUrl: String,
        webApiKey: String
    ) {
        val clean = databaseUrl.trim()
        context.vaultDataStore.edit { prefs ->
            with(prefs) {
                // An empty or default database URL is not stored; the stored refresh token is always cleared.
                if (clean.isNotEmpty() && clean != FirebaseEndpointConfig.DEFAULT_DATABASE_URL) {
                    set(Keys.FB_DB_URL, clean)
                } else {
                    // Removing the key means a save with an empty or default URL also drops any URL stored
                    // earlier.
                    remove(Keys.FB_DB_URL)
                }
                set(Keys.FB_AUTH_BRIDGE_URL, authBridgeUrl.trim())
                set(Keys.FB_WEB_API_KEY, webApiKey.trim())
                remove(Keys.FB_REFRESH_TOKEN_ENC)
                remove(Keys.FB_REFRESH_USER_KEY)
            }
        }
    }

    /**
     * Persists the policy snapshot in one DataStore transaction.
     */
    suspend fun savePolicySnapshot(snapshot: UserPolicySnapshot) {
        // If serialization fails, "[]" is stored, which policySnapshotFlow parses back to an empty
        // list.
        val announcementsJson = runCatching {
            announcementAdapter.toJson(snapshot.announcements)
        }.getOrNull() ?: "[]"

        context.vaultDataStore.edit { prefs ->
            // Firebase transport + policy.
            prefs[Keys.FB_DB_URL] = snapshot.firebaseDatabaseUrl.trim().replace(Regex("/$"), "")
            prefs[Keys.FB_AUTH_BRIDGE_URL] = snapshot.authBridgeUrl
            prefs[Keys.FB_WEB_API_KEY] = snapshot.firebaseWebApiKey
            // Enums are stored by name; renaming a constant changes the stored text.
            prefs[Keys.FB_SYNC_STATE] = snapshot.syncState.name
            prefs[Keys.FB_SYNC_MSG] = snapshot.syncStatusMessage
            prefs[Keys.FB_LAST_SYNC_AT] = snapshot.lastPolicySyncAt
            prefs[Keys.FB_GLOBAL_LIMIT_BYTES] = snapshot.globalDefaultLimitBytes
            val customLimit = snapshot.customUserLimitBytes
            // Example: a custom limit of null, 0 or -1 removes the key; 1000 is stored.
            if (customLimit != null && customLimit > 0L) {
                prefs[Keys.FB_CUSTOM_LIMIT_BYTES] = customLimit
            } else {
                prefs.remove(Keys.FB_CUSTOM_LIMIT_BYTES)
            }
            prefs[Keys.FB_ACCOUNT_STATUS] = snapshot.accountStatus.name
            // Null, empty or blank reasons remove the key instead of storing an empty string.
            if (snapshot.suspensionReason.isNullOrBlank()) {
                prefs.remove(Keys.FB_SUSPENSION_REASON)
            } else {
                prefs[Keys.FB_SUSPENSION_REASON] = snapshot.suspensionReason
            }
            // These maintenance and feature keys are not removed by clearConnection. The same holds
            // for the database URL, auth bridge URL, web API key and global limit.
            prefs[Keys.FB_MAINT_ENABLED] = snapshot.maintenance.enabled
            prefs[Keys.FB_MAINT_TITLE] = snapshot.maintenance.title
            prefs[Keys.FB_MAINT_MESSAGE] = snapshot.maintenance.message
            prefs[Keys.FB_MAINT_READ_ONLY] = snapshot.maintenance.allowReadOnly
            prefs[Keys.FB_MAINT_UPDATED_AT] = snapshot.maintenance.updatedAt
            prefs[Keys.FB_FEAT_UPLOADS] = snapshot.features.uploadsEnabled
            prefs[Keys.FB_FEAT_DOWNLOADS] = snapshot.features.downloadsEnabled
            prefs[Keys.FB_FEAT_TEXT_EDITOR] = snapshot.features.textEditorEnabled
            prefs[Keys.FB_FEAT_GIT_RECOVERY] = snapshot.features.gitRecoveryEnabled
            prefs[Keys.FB_FEAT_MAX_FILE_BYTES] = snapshot.features.maxSingleFileBytes
            prefs[Keys.FB_ANNOUNCEMENTS_JSON] = announcementsJson
        }
    }

    /**
     * Records a sync result, and always writes the sync time and status.
     */
    suspend fun updateSyncMeta(
        syncedAt: Long,
        headSha: String?,
        statusMessage: String,
        isEmptyRepo: Boolean? = null,
        repoSizeKb: Long? = null
    ) {
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.LAST_SYNCED_AT] = syncedAt
            // A null argument here and below skips the write, so the key keeps its earlier value instead
            // of being cleared.
            if (headSha != null) prefs[Keys.LAST_HEAD_SHA] = headSha
            prefs[Keys.LAST_SYNC_STATUS] = statusMessage
            if (isEmptyRepo != null) prefs[Keys.IS_EMPTY_REPO] = isEmptyRepo
            if (repoSizeKb != null) prefs[Keys.REPO_SIZE_KB] = repoSizeKb
        }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Stores the enum constant's name, which themeModeFlow matches back by string.
        context.vaultDataStore.edit { it[Keys.THEME_MODE] = mode.name }
    }

    suspend fun setViewMode(mode: ViewMode) {
        context.vaultDataStore.edit { it[Keys.VIEW_MODE] = mode.name }
    }

    suspend fun setSortOption(option: SortOption) {
        context.vaultDataStore.edit { it[Keys.SORT_OPTION] = option.name }
    }

    suspend fun setReduceAnimations(reduce: Boolean) {
        context.vaultDataStore.edit { it[Keys.REDUCE_ANIMATIONS] = reduce }
    }

    // ---- Per-announcement dismissed keys (persisted locally) ----
    private val stringListType = Types.newParameterizedType(List::class.java, String::class.java)
    private val stringListAdapter = moshi.adapter<List<String>>(stringListType)

    /**
     * Blank or unparsable JSON gives an empty set; converting to a set collapses duplicate keys.
     */
    val dismissedAnnouncementKeysFlow: Flow<Set<String>> = context.vaultDataStore.data.map { prefs ->
        val raw = prefs[Keys.DISMISSED_ANNOUNCEMENTS_JSON]
        if (raw.isNullOrBlank()) emptySet()
        else runCatching { stringListAdapter.fromJson(raw)?.toSet() }.getOrNull() ?: emptySet()
    }

    suspend fun markAnnouncementDismissed(dismissalKey: String) {
        // Blank keys are ignored without opening a transaction.
        if (dismissalKey.isBlank()) return
        context.vaultDataStore.edit { prefs ->
            // Absent or unparseable JSON counts as an empty list, so a corrupt value gets overwritten.
            val current = prefs[Keys.DISMISSED_ANNOUNCEMENTS_JSON]?.let {
                runCatching { stringListAdapter.fromJson(it) }.getOrNull()
            } ?: emptyList()
            // Keep only the 80 most recent distinct dismissals
            val updated = (current + dismissalKey).distinct().takeLast(80)
            // distinct keeps a key's first position, so a repeated dismissal does not move it later in the
            // list.
            prefs[Keys.DISMISSED_ANNOUNCEMENTS_JSON] = stringListAdapter.toJson(updated)
        }
    }

    /**
     * The in-memory token is dropped first. Then the repository details, the encrypted and masked
     * token, sync bookkeeping, the per-user policy values, and the stored refresh token with its
     * user key are removed.
     * Two sets of keys are not removed. USER_CREATED_OWNER and USER_CREATED_AT stay, so a later
     * saveConnection for the same user key keeps the old creation time. Display settings,
     * dismissed announcements, the Firebase settings, global limit, maintenance, feature and
     * announcement keys also stay.
     */
    suspend fun clearConnection() {
        cachedPlainToken.set(null)
        context.vaultDataStore.edit { prefs ->
            prefs.remove(Keys.OWNER)
            prefs.remove(Keys.REPO)
            prefs.remove(Keys.REPO_URL)
            prefs.remove(Keys.BRANCH)
            prefs.remove(Keys.IS_PRIVATE)
            prefs.remove(Keys.HAS_PUSH)
            prefs.remove(Keys.ENCRYPTED_TOKEN)
            prefs.remove(Keys.MASKED_TOKEN)
            prefs.remove(Keys.CONNECTED_AT)
            prefs.remove(Keys.REPO_SIZE_KB)
            prefs.remove(Keys.IS_EMPTY_REPO)
            prefs.remove(Keys.GITHUB_USER_ID)
            prefs.remove(Keys.LAST_SYNCED_AT)
            prefs.remove(Keys.LAST_HEAD_SHA)
            prefs.remove(Keys.LAST_SYNC_STATUS)
            prefs.remove(Keys.FB_CUSTOM_LIMIT_BYTES)
            prefs.remove(Keys.FB_ACCOUNT_STATUS)
            prefs.remove(Keys.FB_SUSPENSION_REASON)
            prefs.remove(Keys.FB_SYNC_STATE)
            prefs.remove(Keys.FB_SYNC_MSG)
            prefs.remove(Keys.FB_LAST_SYNC_AT)
            prefs.remove(Keys.FB_REFRESH_TOKEN_ENC)
            prefs.remove(Keys.FB_REFRESH_USER_KEY)
        }
    }
}
