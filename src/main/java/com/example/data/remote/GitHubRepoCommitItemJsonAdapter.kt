/*
 * Converts GitHubRepoCommitItem to and from JSON with Moshi. fromJson walks the object's keys in
 * any order, reading "sha" as a string and handing "commit" to the GitHubCommitDetails adapter,
 * and skips anything else. Both fields must be present and non-null, or it throws Moshi's data
 * errors. toJson writes the same two keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubRepoCommitItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubRepoCommitItem>() {
    /**
     * selectName maps "sha" to 0 and "commit" to 1; any other key yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sha", "commit")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java, emptySet(), "sha",
    )

    /**
     * The nested adapter is fetched once from Moshi and reused for every commit value.
     */
    private val gitHubCommitDetailsAdapter: JsonAdapter<GitHubCommitDetails> =
        moshi.adapter<GitHubCommitDetails>(
            GitHubCommitDetails::class.java, emptySet(), "commit",
        )

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("GitHubRepoCommitItem").append(')')
    }

    override fun fromJson(reader: JsonReader): GitHubRepoCommitItem {
        var sha: String? = null
        var commit: GitHubCommitDetails? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Extra fields in the payload are ignored by consuming both their name and
                    // their value.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }

                0 -> {
                    sha = stringAdapter.fromJson(reader)
                    // A JSON null for "sha" throws at once instead of being stored as null.
                    if (sha == null) {
                        throw Util.unexpectedNull("sha", "sha", reader)
                    }
                    continue
                }

                1 -> {
                    commit = gitHubCommitDetailsAdapter.fromJson(reader)
                    // A null "commit" value is rejected the same way, naming the property and key
                    // "commit".
                    if (commit == null) {
                        throw Util.unexpectedNull("commit", "commit", reader)
                    }
                    continue
                }
            }
        }
        reader.endObject()
        // Reaching this point with a null local means the key never appeared, which raises a
        // missing-property error.
        return GitHubRepoCommitItem(
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
            commit = commit ?: throw Util.missingProperty("commit", "commit", reader),
        )
    }

    override fun toJson(writer: JsonWriter, `value`: GitHubRepoCommitItem?) {
        // A null input throws here; use nullSafe() on this adapter to write nulls.
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // Keys are always written in the order sha then commit, whatever order they were read in.
        writer.name("sha")
        stringAdapter.toJson(writer, `value`.sha)
        writer.name("commit")
        gitHubCommitDetailsAdapter.toJson(writer, `value`.commit)
        writer.endObject()
    }
}
