package com.example.data.local

/** Location of a committed download. */
data class CommittedDownload(
    val displayPath: String,
    val contentUri: String? = null,
    val finalFileName: String,
)
