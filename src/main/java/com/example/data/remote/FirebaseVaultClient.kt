/*
 * Wraps REST calls to a Firebase Realtime Database, the Identity Toolkit and Secure Token sign-in
 * endpoints, and two caller-supplied HTTPS endpoints, and reports each outcome as a
 * FirebaseHttpResult. Every suspend call switches to Dispatchers.IO and builds its URL first;
 * database URLs go through buildRtdbUrl, which rejects plain HTTP unless the loopback test flag
 * allows it. The request then goes through executeString, which turns the response into Success,
 * HttpError or NetworkError. The auth methods then parse the body and downgrade a Success that
 * lacks the expected token to an HttpError. One OkHttpClient and one Moshi instance are shared by
 * all calls, and parseObject and parseStringMap turn the returned strings into typed values.
 */
package com.example.data.remote

import android.util.Base64
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Identity Toolkit and Secure Token base URLs are joined to request paths as plain strings,
 * with no HTTPS check. allowLoopbackHttpForTests is the only setting that relaxes the HTTPS
 * checks, and it does so only for a localhost host.
 */
class FirebaseVaultClient(
    private val okHttpClient: OkHttpClient = defaultClient(),
    private val allowLoopbackHttpForTests: Boolean = false,
    private val identityToolkitBaseUrl: String = "https://identitytoolkit.googleapis.com",
    private val secureTokenBaseUrl: String = "https://securetoken.googleapis.com"
) {
    /**
     * This stays public because the public inline reified parsers below use it, and a public
     * inline function may only reference public members. Adding KotlinJsonAdapterFactory last lets
     * Moshi's built-in adapters take precedence, with reflection used for Kotlin classes.
     */
    val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    /**
     * Builds the root URL with an empty path and no token, so this is true exactly when
     * buildRtdbUrl accepts the base. An https base is accepted; an http one is accepted only with
     * the loopback flag and a localhost host.
     */
    fun acceptsDatabaseUrl(baseDatabaseUrl: String): Boolean =
        buildRtdbUrl(baseDatabaseUrl, "", null, allowLoopbackHttpForTests) != null

    suspend fun getJsonNode(
        baseDatabaseUrl: String,
        relativePath: String,
        authToken: String? = null
    ): FirebaseHttpResult<String> = withContext(Dispatchers.IO) {
        // A rejected base URL fails here as a NetworkError, before any request is made.
        val url = buildRtdbUrl(baseDatabaseUrl, relativePath, authToken, allowLoopbackHttpForTests)
            ?: return@withContext FirebaseHttpResult.NetworkError("Invalid HTTPS Firebase URL.")
        val request = Request.Builder().url(url).get().build()
        executeString(request)
    }

    suspend fun putJsonNode(
        baseDatabaseUrl: String,
        relativePath: String,
        jsonBody: String,
        authToken: String? = null
    ): FirebaseHttpResult<String> = withContext(Dispatchers.IO) {
        val url = buildRtdbUrl(baseDatabaseUrl, relativePath, authToken, allowLoopbackHttpForTests)
            ?: return@withContext FirebaseHttpResult.NetworkError("Invalid HTTPS Firebase URL.")
        val request = Request.Builder()
            .url(url)
            .put(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        executeString(request)
    }

    /**
     * Unlike PUT, which replaces the whole node at the path, PATCH writes only the children named
     * in jsonBody and leaves sibling keys untouched.
     */
    suspend fun patchJsonNode(
        baseDatabaseUrl: String,
        relativePath: String,
        jsonBody: String,
        authToken: String? = null
    ): FirebaseHttpResult<String> = withContext(Dispatchers.IO) {
        val url = buildRtdbUrl(baseDatabaseUrl, relativePath, authToken, allowLoopbackHttpForTests)
            ?: return@withContext FirebaseHttpResult.NetworkError("Invalid HTTPS Firebase URL.")
        val request = Request.Builder()
            .url(url)
            .patch(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        executeString(request)
    }

    suspend fun setJsonNode(
        baseDatabaseUrl: String,
        relativePath: String,
        jsonBody: String,
        authToken: String? = null
    ): FirebaseHttpResult<String> = putJsonNode(baseDatabaseUrl, relativePath, jsonBody, authToken)

    suspend fun getMaintenance(baseDatabaseUrl: String, authToken: String?): FirebaseHttpResult<String> =
        getJsonNode(baseDatabaseUrl, MAINTENANCE_PATH, authToken)

    suspend fun getAnnouncement(baseDatabaseUrl: String, authToken: String?): FirebaseHttpResult<String> =
        getJsonNode(baseDatabaseUrl, ANNOUNCEMENTS_PATH, authToken)

    /**
     * userKey is inserted without escaping, and buildRtdbUrl adds encoded path segments, so a '/'
     * in userKey produces extra path levels.
     */
    suspend fun getDeviceLimit(baseDatabaseUrl: String, userKey: String, authToken: String?): FirebaseHttpResult<String> =
        getJsonNode(baseDatabaseUrl, "$STORAGE_LIMITS_PATH/$userKey", authToken)

    suspend fun exchangeGitHubTokenForCustomToken(
        authBridgeUrl: String,
        githubToken: String,
        username: String
    ): FirebaseHttpResult<ExchangeGitHubAuthResponse> = withContext(Dispatchers.IO) {
        val url = authBridgeUrl.trim().toHttpUrlOrNull()
        if (url == null || !url.isHttps && !(allowLoopbackHttpForTests && url.host == "localhost")) {
            return@withContext FirebaseHttpResult.NetworkError("Auth bridge URL must be HTTPS.")
        }

        val adapter = moshi.adapter(ExchangeGitHubAuthRequest::class.java)
        val requestBody = adapter.toJson(ExchangeGitHubAuthRequest(githubToken, username))

        val request = Request.Builder()
            .url(url)
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val outcome = executeString(request)
        // An HTTP 2xx whose body is unparseable or lacks customToken becomes HttpError 500,
        // carrying the bridge's own error field when it parsed.
        if (outcome is FirebaseHttpResult.Success) {
            val respAdapter = moshi.adapter(ExchangeGitHubAuthResponse::class.java)
            val parsed = outcome.data?.let { data -> runCatching { respAdapter.fromJson(data) }.getOrNull() }
            if (parsed?.customToken != null) {
                return@withContext FirebaseHttpResult.Success(parsed)
            } else {
                return@withContext FirebaseHttpResult.HttpError(500, parsed?.error ?: "Invalid auth bridge response.")
            }
        }
        // This is reached only by HttpError or NetworkError outcomes. The unchecked cast re-types
        // the same object, and because of erasure there is no runtime check.
        @Suppress("UNCHECKED_CAST")
        return@withContext outcome as FirebaseHttpResult<ExchangeGitHubAuthResponse>
    }

    suspend fun signInWithCustomToken(
        webApiKey: String,
        customToken: String
    ): FirebaseHttpResult<FirebaseAuthTokenResponse> = withContext(Dispatchers.IO) {
        // The trimmed key is inserted into the query string without URL encoding.
        val url = "$identityToolkitBaseUrl/v1/accounts:signInWithCustomToken?key=${webApiKey.trim()}"
        val adapter = moshi.adapter(FirebaseSignInCustomTokenRequest::class.java)
        val requestBody = adapter.toJson(FirebaseSignInCustomTokenRequest(customToken))

        val request = Request.Builder()
            .url(url)
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val outcome = executeString(request)
        if (outcome is FirebaseHttpResult.Success) {
            val respAdapter = moshi.adapter(FirebaseAuthTokenResponse::class.java)
            val parsed = outcome.data?.let { data -> runCatching { respAdapter.fromJson(data) }.getOrNull() }
            // A success without idToken becomes 401, so callers can treat every token failure the
            // same way.
            if (parsed?.idToken != null) {
                return@withContext FirebaseHttpResult.Success(parsed)
            } else {
                return@withContext FirebaseHttpResult.HttpError(401, "Failed to obtain Firebase ID token.")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return@withContext outcome as FirebaseHttpResult<FirebaseAuthTokenResponse>
    }

    suspend fun signInAnonymouslyIfEnabled(
        webApiKey: String
    ): FirebaseHttpResult<FirebaseAuthTokenResponse> = withContext(Dispatchers.IO) {
        val url = "$identityToolkitBaseUrl/v1/accounts:signUp?key=${webApiKey.trim()}"
        val adapter = moshi.adapter(FirebaseSignUpAnonymousRequest::class.java)
        // With no email or password in the request, the signUp endpoint creates an anonymous user.
        // When anonymous sign-in is disabled in the project, the server returns an error status
        // that executeString maps to HttpError.
        val requestBody = adapter.toJson(FirebaseSignUpAnonymousRequest(true))

        val request = Request.Builder()
            .url(url)
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val outcome = executeString(request)
        if (outcome is FirebaseHttpResult.Success) {
            val respAdapter = moshi.adapter(FirebaseAuthTokenResponse::class.java)
            val parsed = outcome.data?.let { data -> runCatching { respAdapter.fromJson(data) }.getOrNull() }
            if (parsed?.idToken != null) {
                return@withContext FirebaseHttpResult.Success(parsed)
            } else {
                return@withContext FirebaseHttpResult.HttpError(401, "Anonymous Firebase auth failed or disabled.")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return@withContext outcome as FirebaseHttpResult<FirebaseAuthTokenResponse>
    }

    suspend fun refreshIdToken(
        webApiKey: String,
        refreshToken: String
    ): FirebaseHttpResult<FirebaseAuthTokenResponse> = withContext(Dispatchers.IO) {
        val url = "$secureTokenBaseUrl/v1/token?key=${webApiKey.trim()}"
        // The Secure Token endpoint takes a form-encoded body, so only the refresh token needs
        // URLEncoder escaping.
        val bodyStr = "grant_type=refresh_token&refresh_token=${URLEncoder.encode(refreshToken.trim(), "UTF-8")}"

        val request = Request.Builder()
            .url(url)
            .post(bodyStr.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()

        val outcome = executeString(request)
        if (outcome is FirebaseHttpResult.Success) {
            // Need to parse manual JSON fields from snake case response
            val raw = outcome.data
                ?: return@withContext FirebaseHttpResult.HttpError(401, "Empty token refresh response.")
            // Invalid JSON leaves json null, so every field is null and the result is HttpError
            // 401. optString returns "" for a missing key, which takeIf turns into null.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            val idToken = json?.optString("id_token")?.takeIf { it.isNotBlank() }
            val newRefreshToken = json?.optString("refresh_token")?.takeIf { it.isNotBlank() }
            val expiresIn = json?.optString("expires_in")?.takeIf { it.isNotBlank() }
            val userId = json?.optString("user_id")?.takeIf { it.isNotBlank() }
            // If the response omits refresh_token, the caller's original refreshToken is returned
            // unchanged, so callers can always store the returned value.
            return@withContext if (idToken != null) {
                FirebaseHttpResult.Success(
                    FirebaseAuthTokenResponse(
                        idToken,
                        newRefreshToken ?: refreshToken,
                        expiresIn,
                        userId
                    )
                )
            } else {
                FirebaseHttpResult.HttpError(401, "Failed to refresh Firebase ID token.")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return@withContext outcome as FirebaseHttpResult<FirebaseAuthTokenResponse>
    }

    /**
     * Reads the subject from the JWT payload, which is the second dot-separated segment. It
     * prefers user_id and falls back to sub. Null, blank or single-segment input, and any decode
     * or JSON failure, all yield null.
     */
    fun decodeJwtSubject(idToken: String?): String? {
        if (idToken.isNullOrBlank()) return null
        val parts = idToken.split('.')
        if (parts.size < 2) return null
        return runCatching {
            // URL_SAFE handles the '-' and '_' alphabet, and NO_PADDING matches JWT segments,
            // which omit '=' padding.
            val bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val payload = String(bytes, Charsets.UTF_8)
            val json = JSONObject(payload)
            json.optString("user_id").takeIf { it.isNotBlank() }
                ?: json.optString("sub").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    suspend fun callServerVerifyUsage(
        verifyUsageUrl: String,
        idToken: String?,
        githubToken: String,
        username: String,
        repo: String
    ): FirebaseHttpResult<String> = withContext(Dispatchers.IO) {
        val url = verifyUsageUrl.trim().toHttpUrlOrNull()
        if (url == null || !url.isHttps && !(allowLoopbackHttpForTests && url.host == "localhost")) {
            return@withContext FirebaseHttpResult.NetworkError("Server verification URL must be HTTPS.")
        }

        val adapter = moshi.adapter(VerifyUsageFunctionRequest::class.java)
        val requestBody = adapter.toJson(
            VerifyUsageFunctionRequest(
                githubToken,
                username,
                repo
            )
        )

        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))

        // When idToken is blank, the request is still sent, just without an Authorization header.
        if (!idToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $idToken")
        }

        executeString(requestBuilder.build())
    }

    inline fun <reified T> parseObject(json: String?): T? {
        // The database REST API returns the literal "null" for a missing node, so that case maps
        // to null instead of a parse attempt. Any parse failure also yields null.
        if (json.isNullOrBlank() || json.trim() == "null") return null
        return runCatching {
            moshi.adapter(T::class.java).fromJson(json)
        }.getOrNull()
    }

    /**
     * Returns an empty map for blank input, the literal null, or any parse failure. Because a
     * failure discards the whole result, one malformed entry can empty it.
     */
    inline fun <reified V> parseStringMap(json: String?): Map<String, V> {
        val trimmed = json?.trim().orEmpty()
        if (trimmed.isEmpty() || trimmed == "null") return emptyMap()

        // The database returns a node whose keys are small sequential integers as a JSON array.
        // Each object element is keyed by its index, and null or non-object elements are skipped,
        // so [null, {…}] yields a single entry under "1".
        if (trimmed.startsWith("[")) {
            val adapter = moshi.adapter(V::class.java)
            val array = runCatching {
                val arr = JSONArray(trimmed)
                val map = mutableMapOf<String, V>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { obj ->
                        adapter.fromJson(obj.toString())?.let { v -> map["$i"] = v }
                    }
                }
                map
            }.getOrNull()
            return array ?: emptyMap()
        }

        // V::class.java carries only the raw class, so a V that is itself generic loses its type
        // arguments here.
        val mapType = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            V::class.java
        )
        val adapter = moshi.adapter<Map<String, V>>(mapType)
        val parsed = runCatching { adapter.fromJson(trimmed) }.getOrNull()
        return parsed ?: emptyMap()
    }

    /**
     * Runs a blocking execute, which the callers' IO context allows. The body is read once and the
     * response is closed by use. A 2xx with no body yields Success(""). Only IOException is
     * caught; other exceptions reach the caller.
     */
    private fun executeString(request: Request): FirebaseHttpResult<String> {
        return try {
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful) return FirebaseHttpResult.Success(body.orEmpty())

                // The error message comes from the first available source: a non-blank "error"
                // field in a JSON object body, then the first 160 characters of the body, then the
                // HTTP reason phrase. For example, a 401 with {"error":"Permission denied"} gives
                // HttpError(401, "Permission denied").
                val errorMessage = runCatching {
                    if (!body.isNullOrBlank() && body.trim().startsWith("{")) {
                        JSONObject(body).optString("error").takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }.getOrNull() ?: body?.take(160)?.takeIf { it.isNotBlank() } ?: response.message
                FirebaseHttpResult.HttpError(response.code, errorMessage)
            }
        } catch (ex: IOException) {
            FirebaseHttpResult.NetworkError(ex.message ?: "Network error contacting Firebase.")
        }
    }

    companion object {
        const val MAINTENANCE_PATH = "private_vault/maintenance"
        const val ANNOUNCEMENTS_PATH = "private_vault/announcements"
        const val STORAGE_LIMITS_PATH = "private_vault/storage_limits"

        fun buildRtdbUrl(
            baseDatabaseUrl: String,
            relativePath: String,
            authToken: String?,
            allowLoopbackHttpForTests: Boolean = false
        ): String? {
            val cleanBase = baseDatabaseUrl.trim()
                .removeSuffix("/.json")
                .removeSuffix(".json")
                .trimEnd('/')
            val base = cleanBase.toHttpUrlOrNull() ?: return null
            val loopbackAllowed = allowLoopbackHttpForTests && (base.host == "localhost" || base.host == "")
            if (!base.isHttps && !loopbackAllowed) return null

            val cleanPath = relativePath.trim('/')
            // The path gets the .json suffix that the REST API requires. For example, "/a/b/"
            // becomes "a/b.json", and an empty path becomes ".json", which addresses the root.
            val segment = if (cleanPath.isEmpty()) ".json" else "$cleanPath.json"

            val builder = base.newBuilder()
                .addEncodedPathSegments(segment)
            if (!authToken.isNullOrBlank()) {
                // The database REST API accepts the token as the auth query parameter;
                // addQueryParameter encodes it.
                builder.addQueryParameter("auth", authToken.trim())
            }
            return builder.build().toString()
        }

        /**
         * Caps concurrency at 32 requests overall and 12 per host, and keeps up to 8 idle
         * connections for 2 minutes. Redirects are not followed, so a 3xx response fails
         * isSuccessful and surfaces as an HttpError.
         */
        fun defaultClient(): OkHttpClient {
            val dispatcher = Dispatcher().apply {
                maxRequests = 32
                maxRequestsPerHost = 12
            }
            return OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(ConnectionPool(8, 2, TimeUnit.MINUTES))
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .writeTimeout(18, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()
        }
    }
}
