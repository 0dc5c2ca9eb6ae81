/*
 * Lists the kinds of vault operation: transfers, text edits, Git recovery and mutations.
 */
package com.example.data.repository

/**
 * Kinds of vault operations.
 */
enum class VaultOperationType {
    UPLOAD,
    DOWNLOAD,
    TEXT_EDIT,
    GIT_RECOVERY,
    MUTATION
}
