/*
 * Immutable description of one archive entry: name, compressed and uncompressed sizes, and
 * directory flag.
 */
package com.example.domain.model

data class ArchiveEntryInfo(
    val name: String,
    val compressedSize: Long,
    val uncompressedSize: Long,
    val isDirectory: Boolean
)
