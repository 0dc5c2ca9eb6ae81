/*
 * Reads and writes GitHubPermissions as a JSON object with five boolean keys, without reflection
 * over the data class. fromJson matches key names through a prebuilt options table, rejects
 * explicit nulls and skips unknown keys. It records which keys appeared in a bitmask that decides
 * which constructor builds the result. toJson always writes all five keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

public class GitHubPermissionsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GitHubPermissions>() {
  /**
   * selectName returns the index in this list, so the when branches 0 to 4 depend on this exact
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "admin",
      "maintain",
      "push",
      "triage",
      "pull",
  )

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "admin")

  /**
   * Volatile, so a constructor looked up on one thread is seen by the others; a race between
   * threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<GitHubPermissions>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("GitHubPermissions").append(')')
  }

  override fun fromJson(reader: JsonReader): GitHubPermissions {
      // These start at false to match the class defaults; for absent keys the mask makes the
      // constructor apply the defaults anyway.
      var admin: Boolean? = false
      var maintain: Boolean? = false
      var push: Boolean? = false
      var triage: Boolean? = false
      var pull: Boolean? = false
      // -1 has every bit set; each key that is read clears its own bit, from bit 0 for admin to
      // bit 4 for pull, and a repeated key just overwrites its value.
      var mask0 = -1

      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  admin = booleanAdapter.fromJson(reader)
                  if (admin == null) {
                      // An explicit JSON null throws instead of falling back to the default, so a
                      // null value is treated differently from a missing key.
                      throw Util.unexpectedNull("admin", "admin", reader)
                  }

                  mask0 = mask0 and 0x0000_0001.inv()
              }
              1 -> {
                  maintain = booleanAdapter.fromJson(reader)
                  if (maintain == null) {
                      throw Util.unexpectedNull("maintain", "maintain", reader)
                  }

                  mask0 = mask0 and 0x0000_0002.inv()
              }
              2 -> {
                  push = booleanAdapter.fromJson(reader)
                  if (push == null) {
                      throw Util.unexpectedNull("push", "push", reader)
                  }

                  mask0 = mask0 and 0x0000_0004.inv()
              }
              3 -> {
                  triage = booleanAdapter.fromJson(reader)
                  if (triage == null) {
                      throw Util.unexpectedNull("triage", "triage", reader)
                  }

                  mask0 = mask0 and 0x0000_0008.inv()
              }
              4 -> {
                  pull = booleanAdapter.fromJson(reader)
                  if (pull == null) {
                      throw Util.unexpectedNull("pull", "pull", reader)
                  }

                  mask0 = mask0 and 0x0000_0010.inv()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()

      @Suppress("UNCHECKED_CAST")
      return if (mask0 == 0xffff_ffe0.toInt()) {
          GitHubPermissions(
              admin = admin!!,
              maintain = maintain!!,
              push = push!!,
              triage = triage!!,
              pull = pull!!
          )
      } else {
          // Kotlin's default-argument constructor takes the five values, the mask and a marker;
          // each set bit tells it to use that parameter's declared default.
          val localConstructor: Constructor<GitHubPermissions> =
              this.constructorRef ?: GitHubPermissions::class.java.getDeclaredConstructor(
              Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
          localConstructor.newInstance(
              admin,
              maintain,
              push,
              triage,
              pull,
              mask0,
              null
          )
      }
  }

  override fun toJson(writer: JsonWriter, value_: GitHubPermissions?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }

      // All five fields are always written, even when false, so the output never relies on the
      // defaults.
      writer.beginObject()
      writer.name("admin")
      booleanAdapter.toJson(writer, value_.admin)
      writer.name("maintain")
      booleanAdapter.toJson(writer, value_.maintain)
      writer.name("push")
      booleanAdapter.toJson(writer, value_.push)
      writer.name("triage")
      booleanAdapter.toJson(writer, value_.triage)
      writer.name("pull")
      booleanAdapter.toJson(writer, value_.pull)
      writer.endObject()
  }
}
