/*
 * Converts a JSON object with the optional keys sha and message to GitHubCommitSummary and back.
 * fromJson clears one bit of mask0 for each key it sees and reads both values with the same
 * nullable string adapter. When both keys appear, it calls the primary constructor. Otherwise it
 * calls the cached reflective defaults constructor with the mask, so absent fields take their
 * defaults. Unknown keys are skipped.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubCommitSummaryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubCommitSummary>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sha", "message")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sha",
    )

    @Volatile
    private var constructorRef: Constructor<GitHubCommitSummary>? = null

    override fun toString(): String =
        buildString(41) {
            append("GeneratedJsonAdapter(").append("GitHubCommitSummary").append(')')
        }

    override fun fromJson(reader: JsonReader): GitHubCommitSummary {
        var sha: String? = null
        var message: String? = null
        // Bit 0 tracks sha and bit 1 tracks message; when both are seen, clearing both bits of -1
        // gives 0xFFFFFFFC, which is -4, the value tested after the loop.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is stored and still counts as present, so the default
                    // is not applied.
                    sha = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xFFFFFFFC.toInt()) {
            return GitHubCommitSummary(
                sha = sha,
                message = message,
            )
        } else {
            val localConstructor = this.constructorRef ?: GitHubCommitSummary::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // With only sha present, mask0 is -3, which leaves bit 1 set, so the constructor
            // substitutes the default message.
            return localConstructor.newInstance(sha, message, mask0, null)
        }
    }

    override fun toJson(`writer`: JsonWriter, `value_`: GitHubCommitSummary?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sha")
        nullableStringAdapter.toJson(writer, `value_`.sha)
        writer.name("message")
        nullableStringAdapter.toJson(writer, `value_`.message)
        writer.endObject()
    }
}
