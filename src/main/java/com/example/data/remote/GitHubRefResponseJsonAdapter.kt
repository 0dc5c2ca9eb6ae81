/*
 * Converts GitHubRefResponse to and from JSON with Moshi. The "ref" string goes through a String
 * adapter, and the "object" value goes through the GitHubRefObject adapter, which applies its own
 * required-field checks. fromJson accepts keys in any order, ignores unknown keys, and throws when
 * either field is null or absent. toJson writes both keys under their JSON names.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubRefResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubRefResponse>() {
    /**
     * Indexes from selectName follow this order: "ref" is 0 and "object" is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ref", "object")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java, emptySet(), "ref",
    )

    private val gitHubRefObjectAdapter: JsonAdapter<GitHubRefObject> =
        moshi.adapter<GitHubRefObject>(
            GitHubRefObject::class.java, emptySet(), "gitObject",
        )

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("GitHubRefResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): GitHubRefResponse {
        var ref: String? = null
        var gitObject: GitHubRefObject? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Any unrecognised key is consumed along with its value so parsing can
                    // continue.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }

                0 -> {
                    ref = stringAdapter.fromJson(reader)
                    if (ref == null) {
                        throw Util.unexpectedNull("ref", "ref", reader)
                    }
                    continue
                }

                1 -> {
                    gitObject = gitHubRefObjectAdapter.fromJson(reader)
                    if (gitObject == null) {
                        // Errors name the Kotlin property gitObject together with the JSON key
                        // object, because the two names differ.
                        throw Util.unexpectedNull("gitObject", "object", reader)
                    }
                    continue
                }
            }
        }
        reader.endObject()
        // Missing keys are reported only here, after the whole object has been read, not while
        // reading.
        return GitHubRefResponse(
            ref = ref ?: throw Util.missingProperty("ref", "ref", reader),
            gitObject = gitObject ?: throw Util.missingProperty("gitObject", "object", reader),
        )
    }

    override fun toJson(writer: JsonWriter, `value`: GitHubRefResponse?) {
        // Null values are rejected; wrap the adapter with nullSafe() to allow them.
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("ref")
        stringAdapter.toJson(writer, `value`.ref)
        // The key is written as "object", matching the Json annotation, so output can be read back
        // by fromJson.
        writer.name("object")
        gitHubRefObjectAdapter.toJson(writer, `value`.gitObject)
        writer.endObject()
    }
}
