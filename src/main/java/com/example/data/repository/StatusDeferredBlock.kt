/*
 * Performs the account-status read on its own, returning the repository's withTransientRetry
 * result for a single getJsonNode call on the same path SyncPolicyForUserBlock uses.
 */
package com.example.data.repository

import com.example.data.remote.FirebaseHttpResult
import kotlinx.coroutines.CoroutineScope

internal class StatusDeferredBlock(

    private val repository: FirebasePolicyRepository,
    private val userKey: String?,

    private val idToken: String,
    private val dbUrl: String) : suspend (CoroutineScope) -> FirebaseHttpResult<String> {
    override suspend fun invoke(scope: CoroutineScope): FirebaseHttpResult<String> {
        return repository.withTransientRetry {
            repository.client.getJsonNode(dbUrl, "private_vault/account_status/${userKey}", idToken)
        }
    }
}
