/*
 * Erases a saved repository connection inside one preferences edit: the repository details, the
 * encrypted and masked token, sync bookkeeping, the per-user policy values, and the stored refresh
 * token with its user key.
 */
package com.example.data.local

/**
 * Two sets of keys are not removed. USER_CREATED_OWNER and USER_CREATED_AT stay, so a later
 * saveConnectionPrefs for the same user key keeps the old creation time. The global limit, auth
 * bridge, web API key, maintenance, feature and announcement keys also stay.
 */
internal fun clearConnectionPrefs(prefs: androidx.datastore.preferences.core.MutablePreferences) {
    prefs.remove(PreferencesStore.Keys.OWNER)
    prefs.remove(PreferencesStore.Keys.REPO)
    prefs.remove(PreferencesStore.Keys.REPO_URL)
    prefs.remove(PreferencesStore.Keys.BRANCH)
    prefs.remove(PreferencesStore.Keys.IS_PRIVATE)
    prefs.remove(PreferencesStore.Keys.HAS_PUSH)
    prefs.remove(PreferencesStore.Keys.ENCRYPTED_TOKEN)
    prefs.remove(PreferencesStore.Keys.MASKED_TOKEN)
    prefs.remove(PreferencesStore.Keys.CONNECTED_AT)
    prefs.remove(PreferencesStore.Keys.REPO_SIZE_KB)
    prefs.remove(PreferencesStore.Keys.IS_EMPTY_REPO)
    prefs.remove(PreferencesStore.Keys.GITHUB_USER_ID)
    prefs.remove(PreferencesStore.Keys.LAST_SYNCED_AT)
    prefs.remove(PreferencesStore.Keys.LAST_HEAD_SHA)
    prefs.remove(PreferencesStore.Keys.LAST_SYNC_STATUS)
    prefs.remove(PreferencesStore.Keys.FB_CUSTOM_LIMIT_BYTES)
    prefs.remove(PreferencesStore.Keys.FB_ACCOUNT_STATUS)
    prefs.remove(PreferencesStore.Keys.FB_SUSPENSION_REASON)
    prefs.remove(PreferencesStore.Keys.FB_SYNC_STATE)
    prefs.remove(PreferencesStore.Keys.FB_SYNC_MSG)
    prefs.remove(PreferencesStore.Keys.FB_LAST_SYNC_AT)
    prefs.remove(PreferencesStore.Keys.FB_REFRESH_TOKEN_ENC)
    prefs.remove(PreferencesStore.Keys.FB_REFRESH_USER_KEY)
}
