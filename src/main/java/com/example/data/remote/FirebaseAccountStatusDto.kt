/*
 * Account status record whose three fields are all optional and default to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseAccountStatusDto(
    val status: String? = null,
    val reason: String? = null,
    val updatedAt: Long? = null
)
