/*
 * Converts ExchangeGitHubAuthRequest to and from a JSON object with two required string keys.
 * fromJson reads the object once. It matches each name against options by index, skips unknown
 * keys, and builds the request only after endObject. toJson writes the same two keys in a fixed
 * order. Both directions share one String adapter.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ExchangeGitHubAuthRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ExchangeGitHubAuthRequest>() {
  /**
   * These indices drive the when in fromJson: 0 is githubToken, 1 is username, and -1 means any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("githubToken", "username")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "githubToken")

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ExchangeGitHubAuthRequest").append(')') }

  override fun fromJson(reader: JsonReader): ExchangeGitHubAuthRequest {
    var githubToken: String? = null
    var username: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null is rejected here. An absent key is only reported after the loop,
        // through missingProperty. A repeated key overwrites the earlier value.
        0 -> githubToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("githubToken",
            "githubToken", reader)
        1 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
            "username", reader)
      }
    }
    reader.endObject()
    return ExchangeGitHubAuthRequest(
        githubToken = githubToken ?: throw Util.missingProperty("githubToken", "githubToken", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ExchangeGitHubAuthRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("githubToken")
    stringAdapter.toJson(writer, value_.githubToken)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.endObject()
  }
}
