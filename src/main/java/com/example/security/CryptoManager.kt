/*
 * Turns a secret into stored text and back. Both calls are plain functions, so non-suspend
 * preference edits can encrypt inside their transaction.
 */
package com.example.security

interface CryptoManager {
    fun encrypt(plain: String): String
    fun decrypt(cipher: String): String
}
