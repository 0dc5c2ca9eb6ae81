/*
 * Request body carrying a GitHub token, a username and a repository, all required.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class VerifyUsageFunctionRequest(
  public val githubToken: String,
  public val username: String,
  public val repo: String,
)
