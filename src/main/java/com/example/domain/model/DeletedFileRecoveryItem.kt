package com.example.domain.model

/**
 * Represents a recoverable historical deleted file.
 */
data class DeletedFileRecoveryItem(
    val path: String,
    /**
     * Leaf file name. Defaults to path.substringAfterLast('/').
     */
    val fileName: String = path.substringAfterLast('/'),
    val restoreFromCommitSha: String,
    val deletedInCommitSha: String,
    val commitMessage: String,
    val deletedDateIso: String
)
