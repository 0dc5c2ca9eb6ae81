/*
 * One file touched by a commit, as the commit detail lists it; status "removed" marks a deletion.
 * Decoded by the reflective Kotlin adapter, since no generated adapter exists for it.
 */
package com.example.data.remote

data class GitHubCommitChangedFile(
    val filename: String,
    val status: String
)
