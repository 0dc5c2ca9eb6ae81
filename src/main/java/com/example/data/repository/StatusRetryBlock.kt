/*
 * Makes one account-status read through the repository's client with no retry wrapper, using the
 * same path, dbUrl and idToken as the other status blocks.
 */
package com.example.data.repository

import com.example.data.remote.FirebaseHttpResult

internal class StatusRetryBlock(

    private val repository: FirebasePolicyRepository,
    private val userKey: String?,

    private val idToken: String,
    private val dbUrl: String) : suspend () -> FirebaseHttpResult<String> {
    override suspend operator fun invoke(): FirebaseHttpResult<String> {
        return repository.client.getJsonNode(dbUrl, "private_vault/account_status/${userKey}", idToken)
    }
}
