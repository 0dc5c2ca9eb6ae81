/*
 * Writes a connected repository's details and the given token string into one preferences edit. It
 * also records a per-user creation time the first time a user key connects.
 */
package com.example.data.local

import com.example.domain.model.RepoConfig

internal fun saveConnectionPrefs(prefs: androidx.datastore.preferences.core.MutablePreferences, config: RepoConfig, encrypted: String) {
    prefs[PreferencesStore.Keys.OWNER] = config.owner
    prefs[PreferencesStore.Keys.REPO] = config.repo
    prefs[PreferencesStore.Keys.REPO_URL] = config.repoUrl
    prefs[PreferencesStore.Keys.BRANCH] = config.defaultBranch
    prefs[PreferencesStore.Keys.IS_PRIVATE] = config.isPrivate
    prefs[PreferencesStore.Keys.HAS_PUSH] = config.hasPushPermission
    // Stored as passed; this function does no encryption itself.
    prefs[PreferencesStore.Keys.ENCRYPTED_TOKEN] = encrypted
    prefs[PreferencesStore.Keys.MASKED_TOKEN] = config.maskedToken
    prefs[PreferencesStore.Keys.CONNECTED_AT] = config.connectedAt
    prefs[PreferencesStore.Keys.REPO_SIZE_KB] = config.repoSizeKb
    prefs[PreferencesStore.Keys.IS_EMPTY_REPO] = config.isEmptyRepo
    prefs[PreferencesStore.Keys.GITHUB_USER_ID] = config.githubUserId
    val userKey = config.firebaseUserKey
    // Example: the stored owner is u1 with time 5000. Reconnecting as u1 keeps 5000. A different
    // key, or a stored time that is 0 or missing, replaces both values.
    val existingCreatedOwner = prefs[PreferencesStore.Keys.USER_CREATED_OWNER]
    val existingCreatedAt = prefs[PreferencesStore.Keys.USER_CREATED_AT] ?: 0L
    // Only record a creation time when none exists yet for this user
    if (existingCreatedOwner != userKey || existingCreatedAt <= 0L) {
        prefs[PreferencesStore.Keys.USER_CREATED_OWNER] = userKey
        // A connectedAt of 0 or less falls back to the current clock time.
        prefs[PreferencesStore.Keys.USER_CREATED_AT] = config.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
    }
}
