/*
 * Auth exchange reply whose four fields are all optional and default to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExchangeGitHubAuthResponse(
    val customToken: String? = null,
    val uid: String? = null,
    val userKey: String? = null,
    val error: String? = null
)
