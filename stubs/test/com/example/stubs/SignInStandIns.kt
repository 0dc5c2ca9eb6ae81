/*
 * Stand-ins for the Firebase sign-in services, on one loopback server: the auth bridge function
 * (GitHub token to custom token), Identity Toolkit's accounts:signInWithCustomToken and
 * accounts:signUp, Secure Token's token refresh, and the verify-usage function. They check nothing
 * but the web API key and the tokens they issued themselves, and answer in the shapes
 * FirebaseVaultClient parses; ID tokens are JWT-shaped with the uid as user_id.
 */
package com.example.stubs

import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers the sign-in calls from two maps of the custom and refresh tokens it has issued. Unlike
 * Firebase, accounts:signUp ignores its request body and always creates a fresh anonymous uid, so
 * no email or password account is ever made.
 */
class SignInStandIns : LoopbackServer() {
    val webApiKey = "stand-in-web-api-key"
    private val customTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val anonymous = AtomicInteger()

    override fun handle(call: Call): Reply {
        val path = "/" + call.segments.joinToString("/")
        if (call.method != "POST") return Reply(405, mapOf("error" to "Method not allowed."))
        return when (path) {
            BRIDGE_PATH -> {
                val body = call.json() as? Map<*, *>
                val username = body?.get("username") as? String
                if (username.isNullOrBlank() || (body["githubToken"] as? String).isNullOrBlank()) {
                    return Reply(400, mapOf("error" to "githubToken and username are required."))
                }
                val userKey = username.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_")
                val uid = "uid-$userKey"
                val customToken = "custom-token-$uid"
                customTokens[customToken] = uid
                Reply(200, mapOf("customToken" to customToken, "uid" to uid, "userKey" to userKey))
            }
            VERIFY_USAGE_PATH -> {
                val body = call.json() as? Map<*, *>
                Reply(200, mapOf("ok" to true, "username" to body?.get("username"), "repo" to body?.get("repo")))
            }
            "/v1/accounts:signInWithCustomToken" -> keyed(call) {
                val uid = customTokens[(call.json() as? Map<*, *>)?.get("token")]
                    ?: return@keyed Reply(400, mapOf("error" to mapOf("code" to 400, "message" to "INVALID_CUSTOM_TOKEN")))
                Reply(200, session(uid, camelCase = true))
            }
            "/v1/accounts:signUp" -> keyed(call) {
                call.json()
                Reply(200, session("anonymous-${anonymous.incrementAndGet()}", camelCase = true))
            }
            "/v1/token" -> keyed(call) {
                val form = call.text().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val uid = refreshTokens[form["refresh_token"]].takeIf { form["grant_type"] == "refresh_token" }
                    ?: return@keyed Reply(400, mapOf("error" to mapOf("code" to 400, "message" to "INVALID_REFRESH_TOKEN")))
                Reply(200, session(uid, camelCase = false))
            }
            else -> Reply(404, mapOf("error" to "Not found."))
        }
    }

    /**
     * Reads the key only from the query string, whereas Google APIs also accept it in an
     * X-Goog-Api-Key header.
     */
    private fun keyed(call: Call, answer: () -> Reply): Reply =
        if (call.query["key"] == webApiKey) answer() else Reply(400, mapOf("error" to mapOf("code" to 400, "message" to "API key not valid.")))

    /** A fresh ID token and refresh token for [uid], in Identity Toolkit's or Secure Token's field names. */
    private fun session(uid: String, camelCase: Boolean): Map<String, String> {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        // Unlike Firebase, whose ID tokens are RS256-signed, these carry alg none and a fixed
        // third part, so a real signature check rejects them.
        val header = encoder.encodeToString(toJson(mapOf("alg" to "none", "typ" to "JWT")).toByteArray())
        val payload = encoder.encodeToString(toJson(mapOf("user_id" to uid, "sub" to uid, "iat" to now, "exp" to now + 3600)).toByteArray())
        val idToken = "$header.$payload.stand-in"
        val refreshToken = "refresh-$uid-${System.nanoTime()}"
        refreshTokens[refreshToken] = uid
        return if (camelCase) {
            mapOf("idToken" to idToken, "refreshToken" to refreshToken, "expiresIn" to "3600", "localId" to uid)
        } else {
            mapOf("id_token" to idToken, "refresh_token" to refreshToken, "expires_in" to "3600", "user_id" to uid, "token_type" to "Bearer")
        }
    }

    companion object {
        const val BRIDGE_PATH = "/auth-bridge"
        const val VERIFY_USAGE_PATH = "/verify-usage"
    }
}
