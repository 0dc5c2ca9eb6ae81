/*
 * Holds the sha and optional url returned when a blob is created.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubCreateBlobResponse(
    val sha: String,
    val url: String? = null
)
