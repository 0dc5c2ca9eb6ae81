/*
 * Moshi adapter for GitHubCreateCommitRequest. Because every property is required, fromJson needs
 * neither a bitmask nor a reflective constructor. It collects message, tree and parents in locals,
 * then builds the object directly, failing if any key is absent or null. Unknown keys are skipped,
 * and toJson writes all three keys in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GitHubCreateCommitRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubCreateCommitRequest>() {
  /**
   * Indices 0 to 2 here match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "tree", "parents")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  /**
   * Built from a parameterized List<String> type so Moshi resolves a collection adapter whose
   * elements use the String adapter.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "parents")

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("GitHubCreateCommitRequest").append(')') }

  public override fun fromJson(reader: JsonReader): GitHubCreateCommitRequest {
    var localMessage: String? = null
    var localTree: String? = null
    var localParents: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> localMessage = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        1 -> localTree = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tree", "tree",
            reader)
        // An empty array is accepted; only a null parents value is rejected here.
        2 -> localParents = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("parents", "parents", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A duplicate key keeps its last value, since each branch overwrites the local.
    return GitHubCreateCommitRequest(
        message = localMessage ?: throw Util.missingProperty("message", "message", reader),
        tree = localTree ?: throw Util.missingProperty("tree", "tree", reader),
        parents = localParents ?: throw Util.missingProperty("parents", "parents", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GitHubCreateCommitRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("tree")
    stringAdapter.toJson(writer, value_.tree)
    writer.name("parents")
    listOfStringAdapter.toJson(writer, value_.parents)
    writer.endObject()
  }
}
