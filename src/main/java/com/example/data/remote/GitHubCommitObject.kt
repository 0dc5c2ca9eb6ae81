/*
 * Holds a commit's sha, its tree reference and an optional message.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubCommitObject(
    val sha: String,
    val tree: GitHubTreeRef,
    val message: String? = null
)
