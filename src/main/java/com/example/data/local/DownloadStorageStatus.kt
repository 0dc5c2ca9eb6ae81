/*
 * Bundles a default and an effective path with two access flags.
 */
package com.example.data.local

data class DownloadStorageStatus(
    val defaultTargetPath: String,
    val effectivePath: String,
    val hasDirectExternalAccess: Boolean,
    val needsAllFilesAccessGrant: Boolean
)
