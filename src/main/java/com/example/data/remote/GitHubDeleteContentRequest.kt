package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Corps d'une suppression de contenu : `message`, `sha` et `branch`.
 */
@JsonClass(generateAdapter = true)
data class GitHubDeleteContentRequest(
    val message: String,
    val sha: String,
    val branch: String,
)
