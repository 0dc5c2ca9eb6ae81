/*
 * Converts GitHubRefObject to and from JSON with Moshi. fromJson reads the "sha" and "type" keys
 * in any order, skips every other key, and enforces that both are present and non-null before
 * building the object. toJson always writes both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubRefObjectJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubRefObject>() {
    /**
     * selectName returns 0 for "sha", 1 for "type", and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sha", "type")

    /**
     * One String adapter serves both fields, because both are non-null strings with no qualifiers.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java, emptySet(), "sha",
    )

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("GitHubRefObject").append(')')
    }

    override fun fromJson(reader: JsonReader): GitHubRefObject {
        var sha: String? = null
        var type: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skipping both the name and the value keeps the reader positioned on the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }

                0 -> {
                    sha = stringAdapter.fromJson(reader)
                    // A key present with a JSON null fails right away, naming both the property
                    // and the JSON key.
                    if (sha == null) {
                        throw Util.unexpectedNull("sha", "sha", reader)
                    }
                    continue
                }

                1 -> {
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                    continue
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, so construction throws a
        // missing-property error instead.
        return GitHubRefObject(
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
        )
    }

    override fun toJson(writer: JsonWriter, `value`: GitHubRefObject?) {
        // To write a null value, callers must wrap this adapter with nullSafe().
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("sha")
        stringAdapter.toJson(writer, `value`.sha)
        writer.name("type")
        stringAdapter.toJson(writer, `value`.type)
        writer.endObject()
    }
}
