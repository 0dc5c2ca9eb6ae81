/*
 * Holds a GitHub user read from JSON, where name and avatar_url may be absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class GitHubUserResponse(
  public val id: Long,
  public val login: String,
  public val name: String? = null,
  @Json(name = "avatar_url")
  public val avatarUrl: String? = null,
)
