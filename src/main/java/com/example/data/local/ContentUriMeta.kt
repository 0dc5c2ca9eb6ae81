/*
 * Holds a display name and byte size as one immutable value.
 */
package com.example.data.local

data class ContentUriMeta(val displayName: String, val sizeBytes: Long)
