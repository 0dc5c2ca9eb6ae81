/*
 * Request body carrying a custom sign-in token; returnSecureToken defaults to true.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseSignInCustomTokenRequest(
    val token: String,
    val returnSecureToken: Boolean = true,
)
