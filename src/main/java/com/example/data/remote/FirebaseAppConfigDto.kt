/*
 * Carries remote app settings: storage byte limits, nested feature flags and an update time, all
 * optional.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseAppConfigDto(
    val defaultStorageLimitBytes: Long? = null,
    val maxSingleFileBytes: Long? = null,
    val features: FirebaseFeatureFlagsDto? = null,
    val updatedAt: Long? = null
)
