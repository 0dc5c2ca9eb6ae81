/*
 * JSON payload with a single returnSecureToken flag, which defaults to true.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirebaseSignUpAnonymousRequest(
    val returnSecureToken: Boolean = true
)
