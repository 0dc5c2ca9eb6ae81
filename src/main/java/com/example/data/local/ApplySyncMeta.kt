/*
 * Records a sync result inside a preferences edit, and always writes the sync time and status.
 */
package com.example.data.local

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("LongParameterList")
internal suspend fun MutablePreferences.applySyncMeta(
    syncedAt: Long,
    headSha: String?,
    statusMessage: String,
    isEmptyRepo: Boolean?,
    repoSizeKb: Long?,
) {
    this[PreferencesStore.Keys.LAST_SYNCED_AT] = syncedAt
    // A null argument here and below skips the write, so the key keeps its earlier value instead
    // of being cleared.
    if (headSha != null) this[PreferencesStore.Keys.LAST_HEAD_SHA] = headSha
    this[PreferencesStore.Keys.LAST_SYNC_STATUS] = statusMessage
    if (isEmptyRepo != null) this[PreferencesStore.Keys.IS_EMPTY_REPO] = isEmptyRepo
    if (repoSizeKb != null) this[PreferencesStore.Keys.REPO_SIZE_KB] = repoSizeKb
}
