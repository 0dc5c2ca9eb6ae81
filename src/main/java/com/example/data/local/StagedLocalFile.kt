/*
 * Pairs a local file with a display name and its size in bytes.
 */
package com.example.data.local

import java.io.File

data class StagedLocalFile(
    val file: File,
    val displayName: String,
    val sizeBytes: Long
)
