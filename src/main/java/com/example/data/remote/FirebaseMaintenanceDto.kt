/*
 * Holds a maintenance notice read from JSON; every field is nullable and defaults to null when
 * missing.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseMaintenanceDto(
    val enabled: Boolean? = null,
    val title: String? = null,
    val message: String? = null,
    val allowReadOnly: Boolean? = null,
    val updatedAt: Long? = null,
)
