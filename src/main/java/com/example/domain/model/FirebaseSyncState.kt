/*
 * Five Firebase sync statuses: not synced, live, auth required, offline cached, or error.
 */
package com.example.domain.model

enum class FirebaseSyncState {
    NOT_SYNCED,
    SYNCED_LIVE,
    AUTH_REQUIRED,
    OFFLINE_CACHED,
    ERROR
}
