/*
 * Reads and writes GitHubTreeResponse. It hands sha to a String adapter, tree to a list adapter
 * for GitHubTreeNode, and truncated to a Boolean adapter. Unlike the node adapter, it applies
 * defaults by seeding local variables, so the constructor is always called with all three
 * arguments.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GitHubTreeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubTreeResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sha", "tree",
        "truncated")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "sha")

    /**
     * Types.newParameterizedType keeps the element type, so Moshi resolves the GitHubTreeNode
     * adapter for each item instead of treating the items as untyped.
     */
    private val listOfGitHubTreeNodeAdapter: JsonAdapter<List<GitHubTreeNode>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, GitHubTreeNode::class.java),
            emptySet(), "tree")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "truncated")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("GitHubTreeResponse").append(')') }

    override fun fromJson(reader: JsonReader): GitHubTreeResponse {
        var sha: String? = null
        // These starting values match the class defaults, so an absent tree or truncated leaves
        // them as they are; for example, {"sha":"a"} yields an empty tree and truncated false.
        var tree: List<GitHubTreeNode> = listOf<GitHubTreeNode>()
        var truncated: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> sha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha",
                    reader)

                // A tree or truncated that is present but null is rejected instead of falling back
                // to the default.
                1 -> tree = listOfGitHubTreeNodeAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("tree", "tree", reader)

                2 -> truncated = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("truncated", "truncated", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only sha is checked for absence here, because tree and truncated can never be null at
        // this point.
        return GitHubTreeResponse(
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
            tree = tree,
            truncated = truncated
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubTreeResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sha")
        stringAdapter.toJson(writer, value.sha)
        writer.name("tree")
        listOfGitHubTreeNodeAdapter.toJson(writer, value.tree)
        writer.name("truncated")
        booleanAdapter.toJson(writer, value.truncated)
        writer.endObject()
    }
}
