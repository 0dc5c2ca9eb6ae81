/*
 * Describes a connected repository: owner, name, branch, access flags, masked token and size
 * metadata, plus derived keys.
 */
package com.example.domain.model

data class RepoConfig(
    val owner: String,
    val repo: String,
    val repoUrl: String,
    val defaultBranch: String,
    val isPrivate: Boolean,
    val hasPushPermission: Boolean,
    val maskedToken: String,
    val connectedAt: Long,
    val repoSizeKb: Long = 0L,
    val isEmptyRepo: Boolean = false,
    val githubUserId: Long = 0L
) {
    val fullName: String get() = "$owner/$repo"

    /**
     * Normalizes the owner into a key: trims, lowercases, and turns each character outside a-z,
     * 0-9, underscore or hyphen into an underscore, so " My.User" becomes "my_user".
     */
    val firebaseUserKey: String
        get() = owner.trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_-]"), "_")
}
