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
import com.example.domain.model.FeatureFlags
import com.example.domain.model.MaintenanceAnnouncement
import com.example.domain.model.RepoConfig
import com.example.domain.model.SortOption
import com.example.domain.model.ThemeMode
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultAnnouncement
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
     * stored under the old name; clearConnection removes every key here at once.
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
     * Every field has a default, so before any connection the flow emits owner and repo as "" and
     * the branch as "main"; the tokens stay null when absent, and repoExists is always true
     * whatever is stored.
     */
    val repoConfigFlow: Flow<RepoConfig> = context.vaultDataStore.data.map { prefs ->
        RepoConfig(
            owner = prefs[Keys.OWNER] ?: "",
            repo = prefs[Keys.REPO] ?: "",
            repoUrl = prefs[Keys.REPO_URL] ?: "",
            defaultBranch = prefs[Keys.BRANCH] ?: "main",
            isPrivate = prefs[Keys.IS_PRIVATE] ?: false,
            hasPushPermission = prefs[Keys.HAS_PUSH] ?: false,
            encryptedToken = prefs[Keys.ENCRYPTED_TOKEN],
            maskedToken = prefs[Keys.MASKED_TOKEN],
            connectedAtMillis = prefs[Keys.CONNECTED_AT] ?: 0L,
            repoExists = true,
            repoSizeKb = prefs[Keys.REPO_SIZE_KB] ?: 0L,
            isEmptyRepo = prefs[Keys.IS_EMPTY_REPO] ?: false
        )
    }

    /**
     * Rebuilds the whole snapshot on every DataStore change, so savePolicySnapshot and this
     * mapping must stay in step key for key.
     */
    val policySnapshotFlow: Flow<UserPolicySnapshot> = context.vaultDataStore.data.map { prefs ->
        val maintenance = MaintenanceAnnouncement(
            enabled = prefs[Keys.FB_MAINT_ENABLED] ?: false,
            title = prefs[Keys.FB_MAINT_TITLE] ?: "",
            message = prefs[Keys.FB_MAINT_MESSAGE] ?: "",
            readOnly = prefs[Keys.FB_MAINT_READ_ONLY] ?: false,
            updatedAt = prefs[Keys.FB_MAINT_UPDATED_AT] ?: 0L
        )
        // With nothing stored, uploads, downloads and the text editor default to enabled, git
        // recovery to disabled and maxFileBytes to 0.
        val features = FeatureFlags(
            uploads = prefs[Keys.FB_FEAT_UPLOADS] ?: true,
            downloads = prefs[Keys.FB_FEAT_DOWNLOADS] ?: true,
            textEditor = prefs[Keys.FB_FEAT_TEXT_EDITOR] ?: true,
            gitRecovery = prefs[Keys.FB_FEAT_GIT_RECOVERY] ?: false,
            maxFileBytes = prefs[Keys.FB_FEAT_MAX_FILE_BYTES] ?: 0L
        )

        val announcementsRaw = prefs[Keys.FB_ANNOUNCEMENTS_JSON]
        // A missing or blank value gives an empty list, and malformed JSON or a null parse also
        // gives an empty list, so a corrupt stored value never makes the flow throw.
        val announcements = runCatching {
            if (announcementsRaw.isNullOrBlank()) emptyList() else announcementAdapter.fromJson(announcementsRaw) ?: emptyList()
        }.getOrElse { emptyList() }

        UserPolicySnapshot(
            dbUrl = prefs[Keys.FB_DB_URL] ?: "",
            authBridgeUrl = prefs[Keys.FB_AUTH_BRIDGE_URL] ?: "",
            webApiKey = prefs[Keys.FB_WEB_API_KEY] ?: "",
            syncState = prefs[Keys.FB_SYNC_STATE],
            syncMessage = prefs[Keys.FB_SYNC_MSG] ?: "",
            lastSyncAtMs = prefs[Keys.FB_LAST_SYNC_AT] ?: 0L,
            globalStorageLimitBytes = prefs[Keys.FB_GLOBAL_LIMIT_BYTES] ?: 0L,
            customStorageLimitBytes = prefs[Keys.FB_CUSTOM_LIMIT_BYTES] ?: 0L,
            accountStatus = prefs[Keys.FB_ACCOUNT_STATUS] ?: "active",
            suspensionReason = prefs[Keys.FB_SUSPENSION_REASON] ?: "",
            maintenance = maintenance,
            features = features,
            announcements = announcements
        )
    }

    /**
     * Matches the enum names written by setThemeMode; a missing or unknown value, including one
     * left over from a renamed constant, falls back to SYSTEM.
     */
    val themeModeFlow: Flow<ThemeMode> = context.vaultDataStore.data.map { preferences ->
        when (preferences[Keys.THEME_MODE]) {
            "LIGHT" -> ThemeMode.LIGHT
            "DARK" -> ThemeMode.DARK
            "OLED" -> ThemeMode.OLED
            else -> ThemeMode.SYSTEM
        }
    }

    /**
     * Only "GRID" is recognised; anything else, including no value, gives LIST.
     */
    val viewModeFlow: Flow<ViewMode> = context.vaultDataStore.data.map { preferences ->
        when (preferences[Keys.VIEW_MODE]) {
            "GRID" -> ViewMode.GRID
            else -> ViewMode.LIST
        }
    }

    /**
     * Unknown or missing values fall back to NAME.
     */
    val sortOptionFlow: Flow<SortOption> = context.vaultDataStore.data.map { preferences ->
        when (preferences[Keys.SORT_OPTION]) {
            "UPDATED_AT" -> SortOption.UPDATED_AT
            "SIZE" -> SortOption.SIZE
            else -> SortOption.NAME
        }
    }

    /**
     * These four read raw values and default to 0, "" or false when no sync or setting has been
     * stored yet.
     */
    val lastSyncedAtFlow: Flow<Long> = context.vaultDataStore.data.map { it[Keys.LAST_SYNCED_AT] ?: 0L }
    val lastHeadShaFlow: Flow<String> = context.vaultDataStore.data.map { it[Keys.LAST_HEAD_SHA] ?: "" }
    val lastSyncStatusFlow: Flow<String> = context.vaultDataStore.data.map { it[Keys.LAST_SYNC_STATUS] ?: "" }
    val reduceAnimationsFlow: Flow<Boolean> = context.vaultDataStore.data.map { it[Keys.REDUCE_ANIMATIONS] ?: false }


    // In-memory cache of the plain token; cleared by clearConnection.
    private val cachedPlainToken = AtomicReference<String?>(null)

    /**
     * The raw token is cached before encryption and storage, so getCachedTokenFast returns the new
     * token at once. Sync metadata and display settings are left untouched.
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
            // A null masked token is stored as "", so repoConfigFlow then reads back "" rather
            // than null.
            prefs[Keys.MASKED_TOKEN] = config.maskedToken.orEmpty()
            prefs[Keys.CONNECTED_AT] = config.connectedAtMillis
            prefs[Keys.REPO_SIZE_KB] = config.repoSizeKb
            prefs[Keys.IS_EMPTY_REPO] = config.isEmptyRepo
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
        context.vaultDataStore.edit { p ->
            p[Keys.USER_CREATED_AT] = fallbackMillis
            p[Keys.USER_CREATED_OWNER] = userKey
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
    suspend fun getRepoConfigSnapshot(): RepoConfig {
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

    suspend fun saveFirebaseRefreshToken(userKey: String, refreshToken: String) {
        // The token and its user key are written in one transaction, so getFirebaseRefreshToken
        // never sees a token paired with a stale user key.
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.FB_REFRESH_TOKEN_ENC] = cryptoManager.encrypt(refreshToken)
            prefs[Keys.FB_REFRESH_USER_KEY] = userKey
        }
    }

    suspend fun updateFirebaseConnectionSettings(
        databaseUrl: String,
        authBridgeUrl: String,
        webApiKey: String
    ) {
        // Only the database URL is trimmed here; the other two values are stored exactly as given.
        val cleanedDb = databaseUrl.trim()
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.FB_DB_URL] = cleanedDb
            prefs[Keys.FB_AUTH_BRIDGE_URL] = authBridgeUrl
            prefs[Keys.FB_WEB_API_KEY] = webApiKey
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
            prefs[Keys.FB_DB_URL] = snapshot.dbUrl.trim().replace(Regex("/$"), "")
            prefs[Keys.FB_AUTH_BRIDGE_URL] = snapshot.authBridgeUrl
            prefs[Keys.FB_WEB_API_KEY] = snapshot.webApiKey
            // A null sync state is stored as "", so policySnapshotFlow then reads back "" rather
            // than null.
            prefs[Keys.FB_SYNC_STATE] = snapshot.syncState.orEmpty()
            prefs[Keys.FB_SYNC_MSG] = snapshot.syncMessage
            prefs[Keys.FB_LAST_SYNC_AT] = snapshot.lastSyncAtMs
            prefs[Keys.FB_GLOBAL_LIMIT_BYTES] = snapshot.globalStorageLimitBytes
            prefs[Keys.FB_CUSTOM_LIMIT_BYTES] = snapshot.customStorageLimitBytes
            prefs[Keys.FB_ACCOUNT_STATUS] = snapshot.accountStatus
            prefs[Keys.FB_SUSPENSION_REASON] = snapshot.suspensionReason
            prefs[Keys.FB_MAINT_ENABLED] = snapshot.maintenance.enabled
            prefs[Keys.FB_MAINT_TITLE] = snapshot.maintenance.title
            prefs[Keys.FB_MAINT_MESSAGE] = snapshot.maintenance.message
            prefs[Keys.FB_MAINT_READ_ONLY] = snapshot.maintenance.readOnly
            prefs[Keys.FB_MAINT_UPDATED_AT] = snapshot.maintenance.updatedAt
            prefs[Keys.FB_FEAT_UPLOADS] = snapshot.features.uploads
            prefs[Keys.FB_FEAT_DOWNLOADS] = snapshot.features.downloads
            prefs[Keys.FB_FEAT_TEXT_EDITOR] = snapshot.features.textEditor
            prefs[Keys.FB_FEAT_GIT_RECOVERY] = snapshot.features.gitRecovery
            prefs[Keys.FB_FEAT_MAX_FILE_BYTES] = snapshot.features.maxFileBytes
            prefs[Keys.FB_ANNOUNCEMENTS_JSON] = announcementsJson
        }
    }

    /**
     * The three sync fields are always overwritten; a null isEmptyRepo or repoSizeKb leaves its
     * stored value unchanged.
     */
    suspend fun updateSyncMeta(
        syncedAt: Long,
        headSha: String,
        statusMessage: String,
        isEmptyRepo: Boolean? = null,
        repoSizeKb: Long? = null
    ) {
        context.vaultDataStore.edit { prefs ->
            prefs[Keys.LAST_SYNCED_AT] = syncedAt
            prefs[Keys.LAST_HEAD_SHA] = headSha
            prefs[Keys.LAST_SYNC_STATUS] = statusMessage
            isEmptyRepo?.let { prefs[Keys.IS_EMPTY_REPO] = it }
            repoSizeKb?.let { prefs[Keys.REPO_SIZE_KB] = it }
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
            val current = prefs[Keys.DISMISSED_ANNOUNCEMENTS_JSON]
            // The read, merge and write all happen inside one edit, and DataStore runs edits one
            // at a time, so two quick dismissals cannot overwrite each other. A corrupt stored
            // value is replaced by a list holding only the new key.
            val set = runCatching {
                if (current.isNullOrBlank()) mutableSetOf()
                else (stringListAdapter.fromJson(current) ?: emptyList()).toMutableSet()
            }.getOrElse { mutableSetOf() }
            set.add(dismissalKey)
            // Adding a key already in the set leaves the stored list with the same members.
            prefs[Keys.DISMISSED_ANNOUNCEMENTS_JSON] = stringListAdapter.toJson(set.toList())
        }
    }

    /**
     * The in-memory token is dropped first. Then every key is removed, including theme, view,
     * sort, policy, refresh token, creation timestamp and dismissed announcements, so every flow
     * falls back to its defaults.
     */
    suspend fun clearConnection() {
        cachedPlainToken.set(null)
        context.vaultDataStore.edit { prefs ->
            prefs.clear()
        }
    }
}
