/*
 * Copies a policy snapshot into one preferences edit: service endpoints, sync status, storage
 * limits, account standing, maintenance mode, feature switches and the announcements JSON.
 * Optional values are removed rather than stored empty, so readers see an absent key for them.
 */
package com.example.data.local

import com.example.domain.model.UserPolicySnapshot

internal fun savePolicySnapshot(prefs: androidx.datastore.preferences.core.MutablePreferences, snapshot: UserPolicySnapshot, announcementsJson: String) {
    prefs[PreferencesStore.Keys.FB_AUTH_BRIDGE_URL] = snapshot.authBridgeUrl
    prefs[PreferencesStore.Keys.FB_WEB_API_KEY] = snapshot.firebaseWebApiKey
    // Enums are stored by name; renaming a constant changes the stored text.
    prefs[PreferencesStore.Keys.FB_SYNC_STATE] = snapshot.syncState.name
    prefs[PreferencesStore.Keys.FB_SYNC_MSG] = snapshot.syncStatusMessage
    prefs[PreferencesStore.Keys.FB_LAST_SYNC_AT] = snapshot.lastPolicySyncAt
    prefs[PreferencesStore.Keys.FB_GLOBAL_LIMIT_BYTES] = snapshot.globalDefaultLimitBytes
    val customLimit = snapshot.customUserLimitBytes
    // Example: a custom limit of null, 0 or -1 removes the key; 1000 is stored.
    if (customLimit != null && customLimit > 0L) {
        prefs[PreferencesStore.Keys.FB_CUSTOM_LIMIT_BYTES] = customLimit
    } else {
        prefs.remove(PreferencesStore.Keys.FB_CUSTOM_LIMIT_BYTES)
    }
    prefs[PreferencesStore.Keys.FB_ACCOUNT_STATUS] = snapshot.accountStatus.name
    // Null, empty or blank reasons remove the key instead of storing an empty string.
    if (snapshot.suspensionReason.isNullOrBlank()) {
        prefs.remove(PreferencesStore.Keys.FB_SUSPENSION_REASON)
    } else {
        prefs[PreferencesStore.Keys.FB_SUSPENSION_REASON] = snapshot.suspensionReason
    }
    // These maintenance and feature keys are not removed by clearConnectionPrefs. The same holds
    // for the auth bridge URL, web API key and global limit.
    prefs[PreferencesStore.Keys.FB_MAINT_ENABLED] = snapshot.maintenance.enabled
    prefs[PreferencesStore.Keys.FB_MAINT_TITLE] = snapshot.maintenance.title
    prefs[PreferencesStore.Keys.FB_MAINT_MESSAGE] = snapshot.maintenance.message
    prefs[PreferencesStore.Keys.FB_MAINT_READ_ONLY] = snapshot.maintenance.allowReadOnly
    prefs[PreferencesStore.Keys.FB_MAINT_UPDATED_AT] = snapshot.maintenance.updatedAt
    prefs[PreferencesStore.Keys.FB_FEAT_UPLOADS] = snapshot.features.uploadsEnabled
    prefs[PreferencesStore.Keys.FB_FEAT_DOWNLOADS] = snapshot.features.downloadsEnabled
    prefs[PreferencesStore.Keys.FB_FEAT_TEXT_EDITOR] = snapshot.features.textEditorEnabled
    prefs[PreferencesStore.Keys.FB_FEAT_GIT_RECOVERY] = snapshot.features.gitRecoveryEnabled
    prefs[PreferencesStore.Keys.FB_FEAT_MAX_FILE_BYTES] = snapshot.features.maxSingleFileBytes
    // Written verbatim; the caller serializes the announcements beforehand.
    prefs[PreferencesStore.Keys.FB_ANNOUNCEMENTS_JSON] = announcementsJson
}
