/*
 * Performs the account-status read on its own for SyncPolicyForUserBlock, returning the
 * repository's withTransientRetry result for the single read that StatusRetryBlock makes.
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
        return repository.withTransientRetry(StatusRetryBlock(repository, userKey, idToken, dbUrl))
    }
}
