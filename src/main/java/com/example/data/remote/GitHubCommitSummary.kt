/*
 * A commit's sha and message, both optional and null by default.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubCommitSummary(
    val sha: String? = null,
    val message: String? = null,
)
