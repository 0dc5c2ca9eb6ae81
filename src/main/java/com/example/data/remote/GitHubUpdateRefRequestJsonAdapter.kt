/*
 * Converts GitHubUpdateRefRequest to and from a JSON object with the keys "sha" and "force" using
 * Moshi. fromJson accepts keys in any order, skips unknown ones, and records in a bit mask whether
 * "force" arrived. When "force" is absent, the object is built through the Kotlin default-argument
 * constructor, which is found once by reflection and then cached. toJson always writes both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GitHubUpdateRefRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GitHubUpdateRefRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sha", "force")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sha")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "force")

  @Volatile
  private var constructorRef: Constructor<GitHubUpdateRefRequest>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("GitHubUpdateRefRequest").append(')') }

  public override fun fromJson(reader: JsonReader): GitHubUpdateRefRequest {
    var sha: String? = null
    // The initial false is passed only on the reflective path, where bit 1 still set in the mask
    // makes the constructor use its own default instead.
    var force: Boolean? = false
    // All bits start set; reading "force" clears bit 1, so -1 becomes -3 (that is, ~2).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // "sha" is required, so an explicit JSON null throws here instead of being stored.
          sha = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("sha", "sha", reader)
        }
        1 -> {
          force = this.booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("force", "force", reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
      }
    }
    reader.endObject()
    // The mask equals -3 only when "force" was read, so the ordinary constructor can be called
    // without reflection.
    if (mask0 == (1 shl 1).inv()) {
      return GitHubUpdateRefRequest(
        sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
        force = force!!
      )
    }
    // Concurrent first calls may each look up the constructor before the volatile field is set,
    // and the last write is the one kept.
    val localConstructor: Constructor<GitHubUpdateRefRequest> =
        this.constructorRef ?: GitHubUpdateRefRequest::class.java.getDeclaredConstructor(String::class.java,
        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The mask tells the constructor which parameters to default, and the trailing null fills the
    // marker parameter.
    return localConstructor.newInstance(
      sha ?: throw Util.missingProperty("sha", "sha", reader),
      force,
      mask0,
      null
    )
  }

  /**
   * Both keys are always written in a fixed order, and a null value throws unless the adapter is
   * wrapped with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value_: GitHubUpdateRefRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sha")
    this.stringAdapter.toJson(writer, value_.sha)
    writer.name("force")
    this.booleanAdapter.toJson(writer, value_.force)
    writer.endObject()
  }
}
