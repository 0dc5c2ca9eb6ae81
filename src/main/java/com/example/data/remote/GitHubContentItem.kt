/*
 * Requires name, path, sha and type; size defaults to 0, and content and encoding default to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubContentItem(
    val name: String,
    val path: String,
    val sha: String,
    val size: Long = 0,
    val type: String,
    val content: String? = null,
    val encoding: String? = null,
)
