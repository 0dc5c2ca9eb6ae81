/*
 * Converts VerifyUsageFunctionRequest to and from JSON with Moshi. Its three string keys use the
 * same names as the properties. No property has a default, so fromJson needs no bit mask or
 * reflective constructor. Every key must be present with a non-null string, or an exception is
 * thrown. toJson writes all three keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class VerifyUsageFunctionRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyUsageFunctionRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("githubToken", "username",
      "repo")

  /**
   * The single String adapter handles all three fields because each is a plain non-null string.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "githubToken")

  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("VerifyUsageFunctionRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyUsageFunctionRequest {
    // These start as null only to detect keys that never appeared, and a repeated key overwrites
    // the earlier value.
    var githubToken: String? = null
    var username: String? = null
    var repo: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws at once, naming the field, before the other keys are
          // read.
          githubToken = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("githubToken", "githubToken", reader)
        }
        1 -> {
          username = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("username", "username", reader)
        }
        2 -> {
          repo = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("repo", "repo", reader)
        }
      }
    }
    reader.endObject()
    // A missing key throws here, and the checks run in declaration order, so githubToken is
    // reported first.
    return VerifyUsageFunctionRequest(
        githubToken = githubToken ?: throw Util.missingProperty("githubToken", "githubToken", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        repo = repo ?: throw Util.missingProperty("repo", "repo", reader)
    )
  }

  /**
   * The keys are written in the fixed order githubToken, username, repo, and a null value throws
   * unless the adapter is wrapped with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyUsageFunctionRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("githubToken")
    this.stringAdapter.toJson(writer, value_.githubToken)
    writer.name("username")
    this.stringAdapter.toJson(writer, value_.username)
    writer.name("repo")
    this.stringAdapter.toJson(writer, value_.repo)
    writer.endObject()
  }
}
