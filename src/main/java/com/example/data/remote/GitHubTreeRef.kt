/*
 * Carries a single required sha string, read from and written to JSON.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubTreeRef(
    val sha: String,
)
