/*
 * JSON payload for a storage limit where every field is optional and defaults to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseStorageLimitDto(
    val limitBytes: Long? = null,
    val assignedBy: String? = null,
    val updatedAt: Long? = null
)
