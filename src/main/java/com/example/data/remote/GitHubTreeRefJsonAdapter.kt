/*
 * Reads and writes GitHubTreeRef as a JSON object with one key, sha, passing the value to Moshi's
 * String adapter.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubTreeRefJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<GitHubTreeRef>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sha")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sha")

    override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("GitHubTreeRef").append(')') }

    override fun fromJson(reader: JsonReader): GitHubTreeRef {
        var sha: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A sha that is present but null fails at once; an unknown key is skipped together
                // with its value, so the reader stays aligned on the next name.
                0 -> sha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // If sha never appeared, the read fails with a missing-property error; an object with
        // extra keys still succeeds as long as it has a sha.
        return GitHubTreeRef(
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubTreeRef?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sha")
        stringAdapter.toJson(writer, value.sha)
        writer.endObject()
    }
}
