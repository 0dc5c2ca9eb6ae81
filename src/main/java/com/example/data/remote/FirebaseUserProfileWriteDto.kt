/*
 * Carries a user's GitHub identity, linked repository details, app version and timestamps;
 * createdAt and authUid may be omitted and default to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseUserProfileWriteDto(
    val githubUsername: String,
    val githubUserId: Long,
    val repoName: String,
    val repoUrl: String,
    val repoConnected: Boolean,
    val appVersion: String,
    val createdAt: Long? = null,
    val lastSeenAt: Long,
    val lastSyncAt: Long,
    val authUid: String? = null
)
