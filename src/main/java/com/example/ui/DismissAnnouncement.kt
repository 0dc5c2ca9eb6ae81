/*
 * Dismisses an announcement in the repository, passing only its dismissal key.
 */
package com.example.ui

import com.example.AppContainer
import com.example.domain.model.VaultAnnouncement

internal suspend fun dismissAnnouncement(
    container: AppContainer,
    current: VaultAnnouncement
) {
    container.repository.dismissAnnouncement(current.dismissalKey)
}
