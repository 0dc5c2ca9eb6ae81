/*
 * Starts the stand-ins for the servers the app talks to (GitHub's REST API, the Firebase Realtime
 * Database and the Firebase sign-in services) on free loopback ports, for tests and the start
 * command, and sets the settings AppContainer reads so the app reaches them instead of the real
 * hosts. Also holds the loopback HTTP plumbing and the JSON reading and writing they share.
 */
package com.example.stubs

import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okio.Buffer
import okio.buffer
import okio.source

/**
 * The three stand-ins, started together. The database URL, bridge URL, verify-usage URL and web API
 * key are the values a run enters in the app's own Firebase settings.
 */
class StandIns private constructor(
    val github: GitHubStandIn,
    val database: FirebaseDatabaseStandIn,
    val signIn: SignInStandIns
) : Closeable {
    val databaseUrl: String get() = database.url
    val authBridgeUrl: String get() = signIn.url.trimEnd('/') + SignInStandIns.BRIDGE_PATH
    val verifyUsageUrl: String get() = signIn.url.trimEnd('/') + SignInStandIns.VERIFY_USAGE_PATH
    val webApiKey: String get() = signIn.webApiKey

    override fun close() {
        github.close()
        database.close()
        signIn.close()
    }

    companion object {
        const val GITHUB_API_BASE_URL = "vault.github.apiBaseUrl"
        const val IDENTITY_TOOLKIT_BASE_URL = "vault.firebase.identityToolkitBaseUrl"
        const val SECURE_TOKEN_BASE_URL = "vault.firebase.secureTokenBaseUrl"
        const val ALLOW_LOOPBACK_HTTP = "vault.firebase.allowLoopbackHttp"

        /** Starts every stand-in and points the settings at them; call before the app starts. */
        fun start(): StandIns {
            val standIns = StandIns(GitHubStandIn(), FirebaseDatabaseStandIn(), SignInStandIns())
            System.setProperty(GITHUB_API_BASE_URL, standIns.github.url)
            System.setProperty(IDENTITY_TOOLKIT_BASE_URL, standIns.signIn.url.trimEnd('/'))
            System.setProperty(SECURE_TOKEN_BASE_URL, standIns.signIn.url.trimEnd('/'))
            System.setProperty(ALLOW_LOOPBACK_HTTP, "true")
            return standIns
        }
    }
}

/** A request's status and body: [bytes] are sent as they are, otherwise [json] is written as JSON. */
class Reply(val code: Int, val json: Any? = null, val bytes: ByteArray? = null)

/** One request as the stand-ins see it: decoded path segments, query values and the JSON body. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    /** Percent-decoded path segments; a trailing slash leaves a last empty segment. */
    val segments: List<String> = exchange.requestURI.rawPath.split('/').drop(1).map { decode(it.replace("+", "%2B")) }
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').let(::decode) to decode(it.substringAfter('=', "")) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The request body as a JSON value (maps, lists, strings, numbers, booleans, null). */
    fun json(): Any? = exchange.requestBody.readJson()

    fun text(): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

/**
 * Serves [handle] on a free loopback port. The URL names host localhost, the one the app's loopback
 * allowance accepts. Requests run on their own threads; unreadable JSON answers 400.
 */
abstract class LoopbackServer : Closeable {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL with a trailing slash, e.g. http://localhost:40123/ */
    val url: String get() = "http://localhost:${server.address.port}/"

    /** While true, each connection is closed unanswered, as when the network drops. */
    @Volatile
    var offline = false

    /** Runs on each request's thread before it is answered, so a test can hold one back. */
    @Volatile
    var beforeAnswer: (Call) -> Unit = {}

    init {
        server.createContext("/") { exchange ->
            try {
                if (!offline) send(exchange, serve(exchange))
            } finally {
                exchange.close()
            }
        }
        server.executor = pool
        server.start()
    }

    protected abstract fun handle(call: Call): Reply

    private fun serve(exchange: HttpExchange): Reply = try {
        handle(Call(exchange).also(beforeAnswer))
    } catch (e: JsonEncodingException) {
        Reply(400, mapOf("message" to "Problems parsing JSON", "error" to "Invalid data; couldn't parse JSON."))
    } catch (e: EOFException) {
        Reply(400, mapOf("message" to "Problems parsing JSON", "error" to "Invalid data; couldn't parse JSON."))
    } catch (e: RuntimeException) {
        Reply(if (e is IllegalArgumentException) 400 else 500, mapOf("message" to e.toString(), "error" to e.toString()))
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        val body = reply.bytes ?: toJson(reply.json).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", if (reply.bytes != null) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}

/** Reads one JSON value; numbers stay exact as BigDecimal, objects keep their key order. */
fun InputStream.readJson(): Any? = JsonReader.of(source().buffer()).use { it.readValue() }

fun String.readJson(): Any? = JsonReader.of(Buffer().writeUtf8(this)).use { it.readValue() }

private fun JsonReader.readValue(): Any? = when (peek()) {
    JsonReader.Token.BEGIN_OBJECT -> {
        val map = LinkedHashMap<String, Any?>()
        beginObject()
        while (hasNext()) map[nextName()] = readValue()
        endObject()
        map
    }
    JsonReader.Token.BEGIN_ARRAY -> {
        val list = ArrayList<Any?>()
        beginArray()
        while (hasNext()) list += readValue()
        endArray()
        list
    }
    JsonReader.Token.NUMBER -> BigDecimal(nextString())
    JsonReader.Token.BOOLEAN -> nextBoolean()
    JsonReader.Token.NULL -> nextNull<Any>()
    else -> nextString()
}

/** Writes maps, lists, strings, numbers, booleans and null as JSON; nulls inside objects are kept. */
fun toJson(value: Any?): String {
    val buffer = Buffer()
    JsonWriter.of(buffer).use { writer ->
        writer.serializeNulls = true
        writer.writeValue(value)
    }
    return buffer.readUtf8()
}

private fun JsonWriter.writeValue(value: Any?) {
    when (value) {
        null -> nullValue()
        is String -> value(value)
        is Boolean -> value(value)
        is Number -> value(value)
        is Map<*, *> -> {
            beginObject()
            for ((k, v) in value) name(k.toString()).writeValue(v)
            endObject()
        }
        is Iterable<*> -> {
            beginArray()
            for (v in value) writeValue(v)
            endArray()
        }
        else -> value(value.toString())
    }
}
