/*
 * A commit's author name and ISO 8601 date, both optional. Decoded by the reflective Kotlin adapter,
 * since no generated adapter exists for it.
 */
package com.example.data.remote

data class GitHubCommitAuthor(
    val name: String? = null,
    val date: String? = null
)
