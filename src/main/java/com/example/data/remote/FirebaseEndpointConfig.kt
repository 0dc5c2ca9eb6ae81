/*
 * Holds DEFAULT_DATABASE_URL, which is declared null here; the init block registers natives for
 * this class and then passes the class to Hidden0.special_clinit_0_00.
 */
package com.example.data.remote

import srctmh0.hidden.Hidden0
import srctmh0.srctmh

object FirebaseEndpointConfig {
    @JvmField
    val DEFAULT_DATABASE_URL: String? = null

    init {
        // Field values are supplied by the native class initializer.
        srctmh.registerNativesForClass(0, FirebaseEndpointConfig::class.java)
        Hidden0.special_clinit_0_00(FirebaseEndpointConfig::class.java)
    }
}
