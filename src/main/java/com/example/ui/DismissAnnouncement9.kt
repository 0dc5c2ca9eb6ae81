/*
 * Suspending extension that forwards the announcement's dismissal key to the container's
 * repository.
 */
package com.example.ui

import com.example.AppContainer
import com.example.domain.model.VaultAnnouncement

private suspend fun AppContainer.dismissAnnouncement(
        current: VaultAnnouncement,
    ) {
        repository.dismissAnnouncement(current.dismissalKey)
    }
