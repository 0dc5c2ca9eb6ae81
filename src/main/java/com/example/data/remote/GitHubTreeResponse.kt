/*
 * Requires sha; when absent, tree defaults to an empty list and truncated to false.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubTreeResponse(
    val sha: String,
    val tree: List<GitHubTreeNode> = emptyList(),
    val truncated: Boolean = false,
)
