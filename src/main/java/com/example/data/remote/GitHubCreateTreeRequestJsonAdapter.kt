/*
 * Converts a GitHubCreateTreeRequest to and from JSON and maps the baseTree property to the key
 * base_tree. Each element of tree is handled by whatever adapter Moshi supplies for
 * GitHubCreateTreeEntry. fromJson accepts keys in any order and skips unknown ones. tree is
 * required and must be non-null, while baseTree may be null or absent. toJson writes base_tree
 * before tree.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter Moshi pour [GitHubCreateTreeRequest].
 */
class GitHubCreateTreeRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubCreateTreeRequest>() {

    private val options = JsonReader.Options.of("base_tree", "tree")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "baseTree")
    /**
     * Building the List<GitHubCreateTreeEntry> type lets Moshi supply a list adapter that
     * delegates each element; an empty array yields an empty list.
     */
    private val listOfEntryAdapter: JsonAdapter<List<GitHubCreateTreeEntry>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, GitHubCreateTreeEntry::class.java), emptySet(), "tree"
    )

    override fun fromJson(reader: JsonReader): GitHubCreateTreeRequest {
        var baseTree: String? = null
        var tree: List<GitHubCreateTreeEntry>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> baseTree = nullableStringAdapter.fromJson(reader)
                // A "tree": null fails here, while a missing tree key fails when the request is
                // constructed below.
                1 -> tree = listOfEntryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tree", "tree", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return GitHubCreateTreeRequest(
            baseTree = baseTree,
            tree = tree ?: throw Util.missingProperty("tree", "tree", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: GitHubCreateTreeRequest?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // A null baseTree is written as null or dropped, depending on the writer's serializeNulls
        // setting.
        writer.name("base_tree"); nullableStringAdapter.toJson(writer, value_.baseTree)
        writer.name("tree"); listOfEntryAdapter.toJson(writer, value_.tree)
        writer.endObject()
    }

    /**
     * The capacity 45 is 21 + 23 + 1 characters.
     */
    override fun toString(): String =
        buildString(45) { append("GeneratedJsonAdapter(").append("GitHubCreateTreeRequest").append(')') }
}
