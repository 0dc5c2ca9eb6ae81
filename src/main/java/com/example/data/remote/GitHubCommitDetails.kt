/*
 * Holds a commit's required message and an optional author.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * An absent or null author decodes as null.
 */
@JsonClass(generateAdapter = true)
data class GitHubCommitDetails(
    val message: String,
    val author: GitHubCommitAuthor? = null
)
