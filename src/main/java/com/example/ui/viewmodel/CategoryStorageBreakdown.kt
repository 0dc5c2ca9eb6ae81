/*
 * Holds one category's storage usage: its size in bytes, its file count and its bucket.
 */
package com.example.ui.viewmodel

data class CategoryStorageBreakdown(
    val label: String,
    val bytes: Long,
    val fileCount: Int,
    val bucket: String,
)
