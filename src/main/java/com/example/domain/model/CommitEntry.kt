/*
 * Immutable commit record with SHA, message, author name and a date kept as a String.
 */
package com.example.domain.model

data class CommitEntry(
    val sha: String,
    val message: String,
    val authorName: String,
    val dateIso: String
)
