/*
 * Holds nullable per-feature switches and a file size limit, each null unless present in the JSON,
 * and Moshi generates an adapter for this class.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseFeatureFlagsDto(
    val uploadsEnabled: Boolean? = null,
    val downloadsEnabled: Boolean? = null,
    val textEditorEnabled: Boolean? = null,
    val gitRecoveryEnabled: Boolean? = null,
    val maxSingleFileBytes: Long? = null,
)
