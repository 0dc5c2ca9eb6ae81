/*
 * Maps each emission of stored preferences to a complete policy snapshot, giving every field a
 * default so the downstream flow always receives a non-null value. It uses the store only for its
 * announcement JSON adapter. A bad announcement payload or an unrecognised enum name falls back to
 * a default, so it never fails the whole flow. Every upstream emission produces exactly one
 * snapshot.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.data.remote.FirebaseEndpointConfig
import com.example.domain.model.AccountStatusType
import com.example.domain.model.FirebaseSyncState
import com.example.domain.model.MaintenanceState
import com.example.domain.model.UserPolicySnapshot
import com.example.domain.model.VaultFeatureFlags
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPolicyFlow(
    private val upstream: Flow<Preferences>,
    private val store: PreferencesStore
) : Flow<UserPolicySnapshot> {
    override suspend fun collect(collector: FlowCollector<UserPolicySnapshot>) {
        upstream.collect { preferences ->
            val announcements = runCatching {
                // An absent key, a JSON parse exception and a null adapter result all end as an
                // empty list.
                preferences[PreferencesStore.Keys.FB_ANNOUNCEMENTS_JSON]?.let {
                    store.announcementAdapter.fromJson(it)
                }
            }.getOrNull() ?: emptyList()

            // Each non-positive size limit is treated differently. `maxStorageBytes` falls back to
            // 1024 × 1024 × 1024 = 1,073,741,824 bytes, `maxFileBytes` becomes null, and
            // `maxUploadFileBytes` becomes 0. A blank database URL falls back to
            // `FirebaseEndpointConfig.DEFAULT_DATABASE_URL`. A stored enum name that matches no
            // constant makes `valueOf` throw, so "FOO" gives `NOT_SYNCED` or `ACTIVE`. When their
            // keys are absent, feature flags default to allowed, while maintenance defaults to
            // disabled with the title "Scheduled Maintenance". `allowLocalAccess` is read from the
            // `FB_MAINT_READ_ONLY` key.
            val snapshot = UserPolicySnapshot(
                firebaseDatabaseUrl = preferences[PreferencesStore.Keys.FB_DB_URL]?.takeIf { it.isNotBlank() } ?: FirebaseEndpointConfig.DEFAULT_DATABASE_URL,
                authBridgeUrl = preferences[PreferencesStore.Keys.FB_AUTH_BRIDGE_URL] ?: "",
                webApiKey = preferences[PreferencesStore.Keys.FB_WEB_API_KEY] ?: "",
                syncState = runCatching { FirebaseSyncState.valueOf(preferences[PreferencesStore.Keys.FB_SYNC_STATE] ?: FirebaseSyncState.NOT_SYNCED.name) }.getOrDefault(FirebaseSyncState.NOT_SYNCED),
                syncMessage = preferences[PreferencesStore.Keys.FB_SYNC_MSG] ?: "Not yet synchronized with Firebase",
                lastSyncAt = preferences[PreferencesStore.Keys.FB_LAST_SYNC_AT] ?: 0L,
                maxStorageBytes = preferences[PreferencesStore.Keys.FB_GLOBAL_LIMIT_BYTES]?.takeIf { it > 0L } ?: (1024L * 1024L * 1024L),
                maxFileBytes = preferences[PreferencesStore.Keys.FB_CUSTOM_LIMIT_BYTES]?.takeIf { it > 0L },
                accountStatus = runCatching { AccountStatusType.valueOf(preferences[PreferencesStore.Keys.FB_ACCOUNT_STATUS] ?: AccountStatusType.ACTIVE.name) }.getOrDefault(AccountStatusType.ACTIVE),
                suspensionReason = preferences[PreferencesStore.Keys.FB_SUSPENSION_REASON],
                maintenance = MaintenanceState(
                    enabled = preferences[PreferencesStore.Keys.FB_MAINT_ENABLED] ?: false,
                    title = preferences[PreferencesStore.Keys.FB_MAINT_TITLE]?.takeIf { it.isNotBlank() } ?: "Scheduled Maintenance",
                    message = preferences[PreferencesStore.Keys.FB_MAINT_MESSAGE] ?: "",
                    allowLocalAccess = preferences[PreferencesStore.Keys.FB_MAINT_READ_ONLY] ?: false,
                    updatedAt = preferences[PreferencesStore.Keys.FB_MAINT_UPDATED_AT] ?: 0L
                ),
                featureFlags = VaultFeatureFlags(
                    allowUploads = preferences[PreferencesStore.Keys.FB_FEAT_UPLOADS] ?: true,
                    allowDownloads = preferences[PreferencesStore.Keys.FB_FEAT_DOWNLOADS] ?: true,
                    allowTextEditing = preferences[PreferencesStore.Keys.FB_FEAT_TEXT_EDITOR] ?: true,
                    allowGitRecovery = preferences[PreferencesStore.Keys.FB_FEAT_GIT_RECOVERY] ?: true,
                    maxUploadFileBytes = preferences[PreferencesStore.Keys.FB_FEAT_MAX_FILE_BYTES]?.takeIf { it > 0L } ?: 0L
                ),
                announcements = announcements
            )
            // No deduplication happens here, so a change to any preference key emits a new
            // snapshot even when every field is unchanged. Collectors wanting only real changes
            // must filter downstream.
            collector.emit(snapshot)
        }
    }
}
