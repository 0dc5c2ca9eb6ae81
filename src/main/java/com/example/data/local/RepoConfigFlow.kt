/*
 * Turns each emission of stored preferences into a repository connection config, or null when the
 * connection is incomplete, and passes it on one for one. Nothing is cached: every collect starts
 * a fresh collection of the upstream flow. Only owner, repo and a non-blank token are required,
 * and every other field falls back to a default.
 */
package com.example.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.domain.model.RepoConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RepoConfigFlow(
    private val upstream: Flow<Preferences>
) : Flow<RepoConfig?> {
    override suspend fun collect(collector: FlowCollector<RepoConfig?>) {
        upstream.collect { preferences ->
            val config = run {
                // `return@run null` leaves only the `run` block, so a missing owner, repo or token
                // still emits null rather than skipping the emission.
                val owner = preferences[PreferencesStore.Keys.OWNER] ?: return@run null
                val repo = preferences[PreferencesStore.Keys.REPO] ?: return@run null
                val encryptedToken = preferences[PreferencesStore.Keys.ENCRYPTED_TOKEN] ?: return@run null
                // A stored but blank token, such as "" or "  ", counts as not connected.
                if (encryptedToken.isBlank()) return@run null
                RepoConfig(
                    owner = owner,
                    repo = repo,
                    repoUrl = preferences[PreferencesStore.Keys.REPO_URL] ?: "https://github.com/$owner/$repo",
                    branch = preferences[PreferencesStore.Keys.BRANCH] ?: "main",
                    isPrivate = preferences[PreferencesStore.Keys.IS_PRIVATE] ?: true,
                    hasPushAccess = preferences[PreferencesStore.Keys.HAS_PUSH] ?: true,
                    maskedToken = preferences[PreferencesStore.Keys.MASKED_TOKEN] ?: "••••••••",
                    connectedAt = preferences[PreferencesStore.Keys.CONNECTED_AT] ?: 0L,
                    repoSizeKb = preferences[PreferencesStore.Keys.REPO_SIZE_KB] ?: 0L,
                    isEmptyRepo = preferences[PreferencesStore.Keys.IS_EMPTY_REPO] ?: false,
                    ownerUserId = preferences[PreferencesStore.Keys.GITHUB_USER_ID] ?: 0L
                )
            }
            // Emits on every upstream change, including keys unrelated to the config, so equal
            // configs can arrive back to back.
            collector.emit(config)
        }
    }
}
