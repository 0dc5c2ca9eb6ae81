/*
 * Converts a GitHubDeleteContentRequest to and from a JSON object whose keys message, sha and
 * branch are all required strings. fromJson fills local variables from the keys in any order and
 * skips unknown ones. It constructs the request only after endObject and throws if any of the
 * three keys is absent or null. toJson writes the keys in the fixed order message, sha, branch.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter Moshi pour [GitHubDeleteContentRequest].
 */
class GitHubDeleteContentRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubDeleteContentRequest>() {

    private val options = JsonReader.Options.of("message", "sha", "branch")

    /**
     * One String adapter serves all three fields because none of them carries qualifier
     * annotations, which is what the empty set means.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")

    override fun fromJson(reader: JsonReader): GitHubDeleteContentRequest {
        var message: String? = null
        var sha: String? = null
        var branch: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Indices 0, 1 and 2 follow the order of options; if a key is repeated, its last value
            // wins.
            when (reader.selectName(options)) {
                // An empty string is accepted, and only a JSON null is rejected.
                0 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                1 -> sha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha", reader)
                2 -> branch = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("branch", "branch", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return GitHubDeleteContentRequest(
            message = message ?: throw Util.missingProperty("message", "message", reader),
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
            branch = branch ?: throw Util.missingProperty("branch", "branch", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: GitHubDeleteContentRequest?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("message"); stringAdapter.toJson(writer, value_.message)
        writer.name("sha"); stringAdapter.toJson(writer, value_.sha)
        writer.name("branch"); stringAdapter.toJson(writer, value_.branch)
        writer.endObject()
    }

    /**
     * The capacity 48 is 21 + 26 + 1 characters.
     */
    override fun toString(): String =
        buildString(48) { append("GeneratedJsonAdapter(").append("GitHubDeleteContentRequest").append(')') }
}
