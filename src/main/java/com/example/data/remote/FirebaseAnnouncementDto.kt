/*
 * Holds one announcement as read from remote JSON; every field is nullable and defaults to null,
 * so a record missing any key still deserializes.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseAnnouncementDto(
    val id: String? = null,
    val title: String? = null,
    val message: String? = null,
    val severity: String? = null,
    val imageUrl: String? = null,
    val active: Boolean? = null,
    val actionButtonEnabled: Boolean? = null,
    val actionButtonText: String? = null,
    val actionUrl: String? = null,
    val scheduledAt: Long? = null,
    val expiresAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
