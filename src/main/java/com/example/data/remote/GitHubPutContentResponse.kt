/*
 * Holds the content and commit objects of a response, each null when its key is absent.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubPutContentResponse(
    val content: GitHubContentItem? = null,
    val commit: GitHubCommitSummary? = null,
)
