/*
 * Acts as a suspend function over a caller-supplied CoroutineScope, so every request runs as a
 * child of that scope and shares its cancellation. Each request goes through the repository's
 * withTransientRetry wrapper and client with the same dbUrl and idToken. Maintenance and
 * announcement reads always run, while the remaining three depend on userKey and config.
 */
package com.example.data.repository

import com.example.data.remote.FirebaseHttpResult
import com.example.domain.model.RepoConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Starts the profile, maintenance, announcement, device-limit and account-status requests
 * concurrently and collects their results in request order.
 */
internal class SyncPolicyForUserBlock(

    private val repository: FirebasePolicyRepository,
    private val userKey: String?,

    private val idToken: String,
    private val dbUrl: String,
    private val config: RepoConfig?,
    private val now: Long) : suspend (CoroutineScope) -> FirebasePolicyRepository.Tuple5<FirebaseHttpResult<String>?, FirebaseHttpResult<String>, FirebaseHttpResult<String>, FirebaseHttpResult<String>?, FirebaseHttpResult<String>?> {
    override suspend fun invoke(scope: CoroutineScope): FirebasePolicyRepository.Tuple5<FirebaseHttpResult<String>?, FirebaseHttpResult<String>, FirebaseHttpResult<String>, FirebaseHttpResult<String>?, FirebaseHttpResult<String>?> {
        // The profile write needs both config and userKey and uses the now passed at construction;
        // if either is null no coroutine starts and the profile slot stays null.
        val profileDeferred = if (config != null && userKey != null) scope.async {
            repository.withTransientRetry {
                repository.client.setJsonNode(
                    dbUrl,
                    "private_vault/device_profiles/${userKey}",
                    repository.buildProfileBody(config, now),
                    idToken
                )
            }
        } else null

        val maintDeferred = scope.async {
            repository.withTransientRetry {
                repository.client.getMaintenance(dbUrl, idToken)
            }
        }

        val annDeferred = scope.async {
            repository.withTransientRetry {
                repository.client.getAnnouncement(dbUrl, idToken)
            }
        }

        // The device-limit and account-status reads need only userKey, so with a null config but a
        // non-null userKey they still run.
        val limitDeferred = if (userKey != null) scope.async {
            repository.withTransientRetry {
                repository.client.getDeviceLimit(dbUrl, userKey, idToken)
            }
        } else null

        val statusDeferred = if (userKey != null) scope.async {
            StatusDeferredBlock(repository, userKey, idToken, dbUrl).invoke(this)
        } else null

        // Awaiting starts only after all async calls are launched, so the requests overlap; an
        // exception rethrown by any await leaves invoke without building a result.
        val resultProfile = profileDeferred?.await()
        val resultMaint = maintDeferred.await()
        val resultAnn = annDeferred.await()
        val resultLimit = limitDeferred?.await()
        val resultStatus = statusDeferred?.await()
        // Slot order follows the type parameters, and the first, fourth and fifth slots hold null
        // exactly when their request was skipped.
        return FirebasePolicyRepository.Tuple5(resultProfile, resultMaint, resultAnn, resultLimit, resultStatus)
    }
}
