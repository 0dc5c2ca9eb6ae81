/*
 * Holds a ref string and its GitHubRefObject, which JSON names "object".
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubRefResponse(
    val ref: String,
    @Json(name = "object") val gitObject: GitHubRefObject,
)
