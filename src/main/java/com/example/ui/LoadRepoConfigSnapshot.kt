/*
 * Reads a one-off repository configuration snapshot from the preferences store.
 */
package com.example.ui

import com.example.AppContainer
import com.example.domain.model.RepoConfig

internal suspend fun loadRepoConfigSnapshot(container: AppContainer): RepoConfig? {
    return container.preferencesStore.getRepoConfigSnapshot()
}
