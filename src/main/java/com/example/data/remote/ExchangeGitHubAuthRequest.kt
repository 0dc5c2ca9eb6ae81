/*
 * Request body carrying a GitHub token and a username, with a generated Moshi adapter.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExchangeGitHubAuthRequest(
    val githubToken: String,
    val username: String
)
