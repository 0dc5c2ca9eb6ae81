/*
 * Streams local files into JSON request bodies on disk and wraps Retrofit calls so that every
 * outcome becomes a VaultResult. The two payload builders write a JSON prefix, base64-encode the
 * source file in 64KB chunks through the sink's output stream, then close the JSON, so file
 * content is never held whole in memory. executeSafely turns a call's response or exception into
 * success or a VaultError, sending non-2xx responses through mapHttpFailure. mapHttpFailure reads
 * the error body once via parseErrorMessage and uses rate-limit headers to tell throttling from
 * permission failures.
 */
package com.example.data.repository

import android.util.Base64OutputStream
import com.example.data.remote.GitHubApiErrorBody
import com.example.data.remote.GitHubNetworkFactory
import com.example.domain.model.VaultError
import com.example.domain.model.VaultResult
import com.example.security.TokenSanitizer
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import okio.buffer
import okio.sink
import retrofit2.Response

class GitHubStorageEngine(
    private val networkFactory: GitHubNetworkFactory
) {
    /**
     * Builds the raw JSON payload for the PutContent request as a File.
     * Base64Encodes the source file contents chunk-by-chunk into the payload file.
     */
    @Throws(IOException::class)
    private fun buildPutContentPayloadFile(
        payloadFile: File,
        message: String,
        branch: String,
        sha: String?,
        sourceFile: File
    ) {
        // The Moshi String adapter emits a quoted, escaped JSON literal, so a message such as a"b
        // is written as "a\"b" and cannot break the hand-built object.
        val stringAdapter = networkFactory.moshi.adapter(String::class.java)
        payloadFile.sink().buffer().use { sink ->
            sink.writeUtf8("{\"message\":")
            sink.writeUtf8(stringAdapter.toJson(message))
            sink.writeUtf8(",\"branch\":")
            sink.writeUtf8(stringAdapter.toJson(branch))
            // A null or blank sha leaves the field out entirely rather than sending an empty
            // string.
            if (!sha.isNullOrBlank()) {
                sink.writeUtf8(",\"sha\":")
                sink.writeUtf8(stringAdapter.toJson(sha))
            }
            sink.writeUtf8(",\"content\":\"")
            // Pushes the JSON prefix out before the base64 bytes follow through the sink's
            // outputStream view.
            sink.flush()

            // Base64 Encode the source file contents directly to sink's outputStream.
            // Closing the Base64 stream must not close the sink, which still gets the closing quote.
            val nonClosingOut = object : FilterOutputStream(sink.outputStream()) {
                // FilterOutputStream's default array write forwards one byte at a time; delegating
                // the whole range keeps each chunk a single write.
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len)
                }

                override fun close() {
                    flush()
                }
            }
            // NO_WRAP keeps the encoded text free of line breaks, which would be illegal inside a
            // JSON string. Closing this stream emits the final group with padding, for example a
            // 5-byte file yields 8 characters ending in "=", and that must happen before the
            // closing quote is written.
            Base64OutputStream(nonClosingOut, android.util.Base64.NO_WRAP).use { base64OutputStream ->
                sourceFile.inputStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16) // 64KB streaming copy buffer
                    var bytesRead: Int
                    // read returns -1 at end of file and may fill only part of the buffer, so only
                    // bytesRead bytes are encoded each pass.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        base64OutputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            // Closes the content string and the object, giving for example
            // {"message":"m","branch":"main","content":"aGk="}.
            sink.writeUtf8("\"}")
            sink.flush()
        }
    }

    /**
     * Builds the raw JSON payload for creating a bulk tree Blob as a File.
     */
    private fun buildCreateBlobPayloadFile(
        payloadFile: File,
        sourceFile: File
    ) {
        payloadFile.sink().buffer().use { sink ->
            sink.writeUtf8("{\"encoding\":\"base64\",\"content\":\"")
            sink.flush()

            // Closing the Base64 stream must not close the sink, which still gets the closing quote.
            val nonClosingOut = object : FilterOutputStream(sink.outputStream()) {
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len)
                }

                override fun close() {
                    flush()
                }
            }
            // Same non-closing wrapper and padding order as the contents payload; the closing
            // quote must follow this block.
            Base64OutputStream(nonClosingOut, android.util.Base64.NO_WRAP).use { base64OutputStream ->
                sourceFile.inputStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16) // 64KB streaming copy buffer
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        base64OutputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            sink.writeUtf8("\"}")
            sink.flush()
        }
    }

    /**
     * Wraps [call] in safe error mapping:
     * - 2xx → Success(body), or Unknown if the body is empty
     * - other HTTP codes → mapped by [mapHttpFailure]
     * - SocketTimeoutException → Timeout
     * - Other IOException → NetworkUnavailable
     * - Other exceptions → Unknown
     */
    private suspend fun <T> executeSafely(
        call: suspend () -> Response<T>
    ): VaultResult<T> {
        return try {
            val response = call()
            // isSuccessful covers codes 200 through 299.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    VaultResult.Success(body)
                } else {
                    // A success code with no body, such as 204, is reported as an error because
                    // callers always expect a payload.
                    VaultResult.Error(VaultError.Unknown("Empty response from server."))
                }
            } else {
                val httpError = mapHttpFailure(response)
                VaultResult.Error(httpError)
            }
        } catch (ce: CancellationException) {
            // Never swallow structured concurrency cancellation signals — they must propagate up.
            throw ce
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch has to precede
            // the general IOException one or timeouts would be reported as network loss.
            VaultResult.Error(VaultError.Timeout())
        } catch (e: java.io.IOException) {
            VaultResult.Error(VaultError.NetworkUnavailable())
        } catch (e: Exception) {
            // The exception message is sanitized first, and an empty result falls back to a
            // generic text.
            VaultResult.Error(VaultError.Unknown(TokenSanitizer.sanitize(e.message).ifEmpty { "Unexpected error." }))
        }
    }

    /**
     * Maps an unsuccessful [Response] to a typed [VaultError] based on the HTTP code
     * and X-RateLimit response headers.
     *
     * Rate-limit detection uses ONLY response headers — never URL string inspection.
     */
    internal fun <T> mapHttpFailure(response: Response<T>): VaultError {
        val code = response.code()
        // Parsed error message, used to give actionable diagnostics.
        val errorBody = parseErrorMessage(response)
        // A missing or non-numeric header becomes null, so the Remaining == 0 test below fails for
        // it.
        val remainingHeader = response.headers()["X-RateLimit-Remaining"]?.toIntOrNull()
        val resetEpochSec = response.headers()["X-RateLimit-Reset"]?.toLongOrNull() ?: 0L
        val retryAfterSec = response.headers()["Retry-After"]?.toLongOrNull() ?: 0L
        return when {
            code == 401 -> {
                // 401 Unauthorized — token missing, expired, or malformed.
                // Include GitHub's error body so the user gets an actionable message
                // (e.g. "Bad credentials" tells them to re-paste their PAT).
                val detail = if (errorBody.isNotBlank()) {
                    "Authentication failed (401): $errorBody"
                } else {
                    "Authentication failed (401). Check your Personal Access Token."
                }
                VaultError.InvalidToken(detail)
            }
            // 429 is always treated as rate limiting; a 403 is only when Remaining is 0 or
            // Retry-After is positive. For example a 403 with Remaining 12 and no Retry-After
            // falls through to PermissionDenied.
            code == 429 ||
                (code == 403 && (remainingHeader == 0 || retryAfterSec > 0L)) -> {
                // Secondary rate limit (429) OR primary rate limit exhausted (403 with
                // X-RateLimit-Remaining:0 or a Retry-After). Use header signals only — never URL.
                VaultError.RateLimited(resetEpochSec, retryAfterSec)
            }
            code == 403 -> {
                // Expose GitHub's reason verbatim so users can self-diagnose without guessing.
                val detail = errorBody.ifEmpty { "Access forbidden (403). Check token permissions." }
                VaultError.PermissionDenied(detail)
            }
            code == 404 -> VaultError.RepositoryNotFound(errorBody.ifEmpty { "Repository or path not found (404)." })
            code == 409 -> VaultError.ConflictDetected(errorBody.ifEmpty { "Resource conflict." })
            code == 422 -> VaultError.ValidationFailed(errorBody.ifEmpty { "Unprocessable entity." })
            code == 400 -> VaultError.BadRequest(errorBody.ifEmpty { "Malformed request." })
            // The error body is ignored for 413.
            code == 413 -> VaultError.PayloadTooLarge()
            else -> VaultError.Unknown("Server error ($code): ${TokenSanitizer.sanitize(errorBody)}")
        }
    }

    /**
     * Extracts a human-readable message from an error [Response] body.
     * Returns an empty string for a missing or blank body, and the sanitized raw body
     * (at most 160 characters) if it cannot be parsed.
     */
    private fun <T> parseErrorMessage(response: Response<T>): String {
        // A null error body or a failure while reading it both yield an empty string. string()
        // consumes the body, so it can only be read once.
        val body = runCatching { response.errorBody()?.string() }.getOrNull() ?: ""
        if (body.isBlank()) return ""
        // Try to extract "message" field from GitHub's error JSON.
        return runCatching {
            // Valid JSON without a message field yields an empty string; only a parse exception
            // falls back to the sanitized raw body cut to 160 characters.
            networkFactory.moshi.adapter(GitHubApiErrorBody::class.java).fromJson(body)?.message ?: ""
        }.getOrElse { TokenSanitizer.sanitize(body).take(160) }
    }

    /**
     * URL-encodes each path segment while preserving `/` separators and dropping empty
     * segments, so that paths containing spaces or special characters are URL-safe.
     */
    internal fun encodePathSegments(path: String): String {
        // A blank path such as "  " returns empty instead of encoding the spaces.
        if (path.isBlank()) return ""
        // Empty segments from doubled, leading or trailing slashes are dropped. URLEncoder turns
        // spaces into + and a literal + into %2B, so the replace only affects spaces: "docs//My
        // Notes/a+b.md" becomes "docs/My%20Notes/a%2Bb.md".
        return path.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
            }
    }
}
