/*
 * Holds a Git object's sha and its type string, both required.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubRefObject(
    val sha: String,
    val type: String,
)
