/*
 * Holds one entry of a GitHub git tree listing, with size null when absent.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubTreeNode(
    val path: String,
    val mode: String,
    val type: String,
    val sha: String,
    val size: Long? = null
)
