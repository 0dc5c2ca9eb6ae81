/*
 * Holds one GitHub repository record as Moshi decodes it. A missing size becomes zero, and missing
 * permissions become null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GitHubRepoResponse(
    val id: Long,
    val name: String,
    @Json(name = "full_name") val fullName: String,
    val private: Boolean,
    @Json(name = "html_url") val htmlUrl: String,
    @Json(name = "default_branch") val defaultBranch: String,
    val size: Long = 0L,
    val permissions: GitHubPermissions? = null
)
