/*
 * Holds one commit's detail payload, decoded through the Moshi adapter generated for it.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Absent parents or files become empty lists, but absent sha or commit makes decoding throw.
 */
@JsonClass(generateAdapter = true)
data class GitHubCommitDetailResponse(
    val sha: String,
    val commit: GitHubCommitDetails,
    val parents: List<GitHubTreeRef> = emptyList(),
    val files: List<GitHubCommitChangedFile> = emptyList()
)
