/*
 * Holds vault feature switches, all on by default, plus a single-file byte limit defaulting to
 * zero.
 */
package com.example.domain.model

data class VaultFeatureFlags(
    val uploadsEnabled: Boolean = true,
    val downloadsEnabled: Boolean = true,
    val textEditorEnabled: Boolean = true,
    val gitRecoveryEnabled: Boolean = true,
    val maxSingleFileBytes: Long = 0,
)
