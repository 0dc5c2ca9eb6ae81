/*
 * Holds a commit's sha string with its GitHubCommitDetails, both required.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubRepoCommitItem(
    val sha: String,
    val commit: GitHubCommitDetails,
)
