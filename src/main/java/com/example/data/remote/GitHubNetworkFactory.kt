/*
 * Builds the OkHttp clients and Retrofit service for the GitHub REST API and publishes the latest
 * rate-limit figures as a StateFlow. The API client's interceptors run in the order they are
 * added. Headers and token are set first. The rate-limit reader then sees only the final response
 * after any retries. The retry loop resends the request that already carries those headers. All
 * clients from one factory write to the same flow, so collectors see whichever response arrived
 * last. The image client is built separately and never gets the token or the API headers.
 */
package com.example.data.remote

import com.example.domain.model.RateLimitInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * toHttpUrl runs on this value at construction, so a malformed base URL throws here rather than on
 * the first request.
 */
class GitHubNetworkFactory(
    private val baseUrl: String = "https://api.github.com/"
) {
    /**
     * addLast places reflection after Moshi's built-in factories, so reflection only serves types
     * those factories cannot handle.
     */
    val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Holds a default RateLimitInfo until a response carries both limit headers; only
     * RateLimitInterceptor writes to it.
     */
    private val _rateLimit = MutableStateFlow(RateLimitInfo())
    val rateLimit: StateFlow<RateLimitInfo> = _rateLimit.asStateFlow()

    private val allowedHost = baseUrl.toHttpUrl().host

    /**
     * @param tokenProvider supplies the token; it is read again for every request.
     */
    fun createService(tokenProvider: () -> String?): GitHubApiService {
        // Each call builds its own OkHttpClient, but every client reports into the shared
        // rate-limit flow.
        val client = createOkHttpClient(tokenProvider)
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(GitHubApiService::class.java)
    }

    /**
     * callTimeout bounds the whole call, including retries and their back-off waits; with
     * redirects off, a 3xx response is returned to the caller as is.
     */
    fun createOkHttpClient(tokenProvider: () -> String?): OkHttpClient {
        // Long timeouts for large uploads and downloads.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .callTimeout(10, TimeUnit.MINUTES)
            .followRedirects(false)
            .addInterceptor(AuthAndHeaderInterceptor(allowedHost, tokenProvider))
            .addInterceptor(RateLimitInterceptor { info -> _rateLimit.value = info })
            .addInterceptor(SafeRetryInterceptor())
            .build()
    }

    /**
     * Only a User-Agent header is added, so image requests carry no token or API headers, and
     * redirects are followed.
     */
    fun createPublicImageOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", "TMHMOD-Cloud-Android/5.0")
                    .build()
                chain.proceed(request)
            })
            .build()
    }

    private class AuthAndHeaderInterceptor(
        private val allowedHost: String,
        private val tokenProvider: () -> String?
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val url = original.url
            val builder = original.newBuilder()
                .header("User-Agent", "TMHMOD-Cloud-Android/5.0")

            // Only the API host gets the GitHub headers and the token.
            if (url.host.equals(allowedHost, ignoreCase = true)) {
                builder.header("X-GitHub-Api-Version", "2022-11-28")
                // An Accept header set by the caller is kept; only a missing one gets the GitHub
                // JSON default.
                if (original.header("Accept") == null) {
                    builder.header("Accept", "application/vnd.github+json")
                }
                // The provider is read on every request, so a changed or cleared token applies
                // from the next call; a blank token such as "  " trims to empty and sends no
                // Authorization header.
                val token = tokenProvider()?.trim()
                if (!token.isNullOrEmpty()) {
                    builder.header("Authorization", "Bearer $token")
                }
            }
            return chain.proceed(builder.build())
        }
    }

    private class RateLimitInterceptor(
        private val onUpdate: (RateLimitInfo) -> Unit
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // Missing or non-numeric values become null. Without both limit and remaining, the
            // last known value stays in place. A missing reset alone is stored as 0.
            val limit = response.header("X-RateLimit-Limit")?.toIntOrNull()
            val remaining = response.header("X-RateLimit-Remaining")?.toIntOrNull()
            val reset = response.header("X-RateLimit-Reset")?.toLongOrNull()
            if (limit != null && remaining != null) {
                onUpdate(
                    RateLimitInfo(
                        limit = limit,
                        remaining = remaining,
                        resetEpochSeconds = reset ?: 0L,
                        hasReceivedHeader = true
                    )
                )
            }
            return response
        }
    }

    /** Retries GET requests on I/O errors, gateway errors and short rate-limit waits. */
    private class SafeRetryInterceptor : Interceptor {
        /**
         * Makes at most three attempts and retries only GET. Other methods get the first response
         * or exception unchanged, and the third response is returned whatever its code.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val isIdempotentGet = request.method.equals("GET", ignoreCase = true)
            var attempt = 0
            var lastError: IOException? = null
            while (attempt < 3) {
                try {
                    val response = chain.proceed(request)
                    val retryAfter = response.header("Retry-After")?.toLongOrNull()

                    // A 429 is retried only when Retry-After gives 1 to 3 seconds; longer waits,
                    // or a Retry-After given as a date, go back to the caller.
                    val shouldRetryRateWait =
                        isIdempotentGet &&
                            response.code == 429 &&
                            retryAfter != null &&
                            retryAfter in 1..3 &&
                            attempt < 2

                    val shouldRetryGateway =
                        isIdempotentGet &&
                            response.code in listOf(502, 503, 504) &&
                            attempt < 2

                    if (!shouldRetryRateWait && !shouldRetryGateway) {
                        return response
                    }
                    response.close()
                    attempt += 1
                    // Gateway retries wait 350 ms, then 700 ms; a rate-limit wait uses
                    // Retry-After, so a value of 2 becomes 2000 ms.
                    val waitMs = if (shouldRetryRateWait) retryAfter!! * 1000L else 350L * attempt
                    Thread.sleep(waitMs)
                } catch (io: IOException) {
                    lastError = io
                    // If the back-off sleep is interrupted, the I/O error is rethrown instead of
                    // the interruption.
                    if (!isIdempotentGet || attempt >= 2) throw io
                    attempt += 1
                    try {
                        Thread.sleep(350L * attempt)
                    } catch (_: InterruptedException) {
                        throw io
                    }
                }
            }
            throw lastError ?: IOException("Network request failed.")
        }
    }
}
