/*
 * Repository owner and repo names, kept together with a normalized HTTPS URL string.
 */
package com.example.domain.model

data class ParsedRepository(
    val owner: String,
    val repo: String,
    val normalizedHttpsUrl: String
)
