/*
 * Converts GitHubUserResponse to and from JSON with Moshi. It requires "id" and "login" as
 * non-null values. "name" and "avatar_url" may be null or missing. fromJson tracks in a bit mask
 * which of the two optional keys appeared. If both appeared, it calls the constructor directly.
 * Otherwise it goes through the cached default-argument constructor so that Kotlin defaults fill
 * the gaps. toJson always writes all four keys, including nulls.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GitHubUserResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GitHubUserResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "login", "name",
      "avatar_url")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "login")

  /**
   * This one adapter serves both name and avatarUrl, and it accepts JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  @Volatile
  private var constructorRef: Constructor<GitHubUserResponse>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("GitHubUserResponse").append(')') }

  public override fun fromJson(reader: JsonReader): GitHubUserResponse {
    var id: Long? = null
    var login: String? = null
    var name: String? = null
    var avatarUrl: String? = null
    // Bit 2 stands for name and bit 3 for avatarUrl; a bit is cleared when its key is seen, even
    // if the value is null.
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
          // A JSON null for a primitive id is rejected here, while a missing id is caught after
          // the loop.
          id = this.longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          login = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("login", "login", reader)
        }
        2 -> {
          name = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          avatarUrl = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
      }
    }
    reader.endObject()
    // The target is ~4 and ~8, which is -13, reached only when both optional keys appeared. With
    // only "name" present the mask is -5, so the reflective path runs and avatarUrl takes its
    // default.
    if (mask0 == (((1 shl 2).inv() and (1 shl 3).inv()))) {
      return GitHubUserResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        login = login ?: throw Util.missingProperty("login", "login", reader),
        name = name,
        avatarUrl = avatarUrl
      )
    }
    // The parameter types must match the data class order (Long, three Strings), followed by the
    // mask int and the marker.
    val localConstructor: Constructor<GitHubUserResponse> =
        this.constructorRef ?: GitHubUserResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // id and login are checked for absence here as well, because the reflective path skips the
    // check in the direct call.
    return localConstructor.newInstance(
      id ?: throw Util.missingProperty("id", "id", reader),
      login ?: throw Util.missingProperty("login", "login", reader),
      name,
      avatarUrl,
      mask0,
      null
    )
  }

  /**
   * Optional fields that are null are still written as explicit JSON nulls under their keys.
   */
  public override fun toJson(writer: JsonWriter, value_: GitHubUserResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    this.longAdapter.toJson(writer, value_.id)
    writer.name("login")
    this.stringAdapter.toJson(writer, value_.login)
    writer.name("name")
    this.nullableStringAdapter.toJson(writer, value_.name)
    writer.name("avatar_url")
    this.nullableStringAdapter.toJson(writer, value_.avatarUrl)
    writer.endObject()
  }
}
