/*
 * Converts a GitHubCreateTreeEntry to and from a JSON object with the keys path, mode, type and
 * sha. fromJson reads the keys in any order into local variables. It builds the entry only after
 * the object is closed, so a missing key is checked once, at the end. path, mode and type must be
 * present and non-null, while sha may be null or absent. toJson always writes all four keys in the
 * same fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter Moshi pour [GitHubCreateTreeEntry].
 */
class GitHubCreateTreeEntryJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubCreateTreeEntry>() {

    /**
     * selectName returns a name's position in this list, so "path" is 0 through "sha" is 3;
     * reordering the names means renumbering the branches in fromJson.
     */
    private val options = JsonReader.Options.of("path", "mode", "type", "sha")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "path")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "sha")

    override fun fromJson(reader: JsonReader): GitHubCreateTreeEntry {
        var path: String? = null
        var mode: String? = null
        var type: String? = null
        var sha: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key gives -1 and is skipped together with its value; a repeated key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once, while an absent key only fails when
                // the entry is constructed.
                0 -> path = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path", "path", reader)
                1 -> mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode", reader)
                2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                // Both "sha": null and a missing sha end as a null sha.
                3 -> sha = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return GitHubCreateTreeEntry(
            path = path ?: throw Util.missingProperty("path", "path", reader),
            mode = mode ?: throw Util.missingProperty("mode", "mode", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            sha = sha,
        )
    }

    override fun toJson(writer: JsonWriter, value_: GitHubCreateTreeEntry?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("path"); stringAdapter.toJson(writer, value_.path)
        writer.name("mode"); stringAdapter.toJson(writer, value_.mode)
        writer.name("type"); stringAdapter.toJson(writer, value_.type)
        // For a null sha, the writer's serializeNulls setting decides whether "sha": null is
        // emitted or dropped.
        writer.name("sha"); nullableStringAdapter.toJson(writer, value_.sha)
        writer.endObject()
    }

    /**
     * The capacity 43 is 21 + 21 + 1, the lengths of the three appended pieces.
     */
    override fun toString(): String =
        buildString(43) { append("GeneratedJsonAdapter(").append("GitHubCreateTreeEntry").append(')') }
}
