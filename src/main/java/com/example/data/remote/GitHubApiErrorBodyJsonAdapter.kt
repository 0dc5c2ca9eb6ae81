/*
 * Reads and writes GitHubApiErrorBody as a JSON object in which only message is recognized and
 * every other key is skipped. fromJson tracks in a one-bit mask whether message appeared. If it
 * did, it calls the constructor directly; otherwise it uses the reflectively found defaults
 * constructor cached in constructorRef. toJson always writes the message field.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubApiErrorBodyJsonAdapter(moshi: Moshi) : JsonAdapter<GitHubApiErrorBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("message")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "message")

    /**
     * Filled on first use of the reflective path; a concurrent first call may repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<GitHubApiErrorBody>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("GitHubApiErrorBody").append(')')
    }

    override fun fromJson(reader: JsonReader): GitHubApiErrorBody {
        var message: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    // message is parameter 0, so clearing bit 0 turns -1 into 0xfffffffe; an
                    // explicit null still counts as present.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // An empty object {} leaves mask0 at -1 and so fails this test, reaching the reflective
        // path below.
        if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return GitHubApiErrorBody(
                message = message
            )
        }
        // Reflectively invoke the synthetic defaults constructor (provides defaults and masks)
        val localConstructor: Constructor<GitHubApiErrorBody> = this.constructorRef ?:
            GitHubApiErrorBody::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
                }
        // mask0 is -1 on this path, so bit 0 makes message take its declared default; the trailing
        // null fills the marker parameter.
        return localConstructor.newInstance(
            message,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: GitHubApiErrorBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        // A null message is passed to the writer as JSON null, so whether the key appears depends
        // on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
