package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Une ligne du tableau `tree` d'une [GitHubCreateTreeRequest].
 */
@JsonClass(generateAdapter = true)
data class GitHubCreateTreeEntry(
    val path: String,
    val mode: String,
    val type: String,
    val sha: String?,
)
