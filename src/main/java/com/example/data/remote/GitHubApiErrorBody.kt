package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Minimal projection of a GitHub error payload; only the message is kept.
 */
@JsonClass(generateAdapter = true)
data class GitHubApiErrorBody(
    val message: String? = null,
)
