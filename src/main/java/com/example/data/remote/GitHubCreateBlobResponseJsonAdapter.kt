/*
 * Moshi adapter that reads and writes GitHubCreateBlobResponse. sha is required and non-null,
 * while url may be absent or null. A one-bit mask records whether url appeared. If it did, the
 * primary constructor runs directly; otherwise the cached synthetic constructor fills url from its
 * default. Unknown keys are skipped.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubCreateBlobResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<GitHubCreateBlobResponse>() {
  /**
   * Resolved on the first parse without a url key and reused afterwards.
   */
  @Volatile
  private var constructorRef: Constructor<GitHubCreateBlobResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("sha", "url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sha")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "url")

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("GitHubCreateBlobResponse").append(')') }

  public override fun fromJson(reader: JsonReader): GitHubCreateBlobResponse {
    var localSha: String? = null
    var localUrl: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> localSha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha",
            reader)
        1 -> {
          localUrl = nullableStringAdapter.fromJson(reader)
          // Clears bit 1, the url parameter's position, even when the value is null.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd means url was seen. For example, {"sha":"a"} leaves mask0 at -1, so the
    // reflective call passes -1 and url takes its default.
    if (mask0 == 0xfffffffd.toInt()) {
      return GitHubCreateBlobResponse(
        sha = localSha ?: throw Util.missingProperty("sha", "sha", reader),
        url = localUrl
      )
    }
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<GitHubCreateBlobResponse> = this.constructorRef ?:
        GitHubCreateBlobResponse::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    return localConstructor.newInstance(
        localSha ?: throw Util.missingProperty("sha", "sha", reader),
        localUrl,
        mask0,
        /* DefaultConstructorMarker */ null)
  }

  /**
   * Writes both keys; a null url is emitted or dropped according to the writer's serializeNulls
   * setting.
   */
  public override fun toJson(writer: JsonWriter, value_: GitHubCreateBlobResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sha")
    stringAdapter.toJson(writer, value_.sha)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
