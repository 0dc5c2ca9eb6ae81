/*
 * Reads and writes FirebaseMaintenanceDto as a JSON object with five keys, using shared Boolean,
 * String and Long adapters. fromJson clears one mask bit for each known key it sees. It builds the
 * DTO directly when nothing is missing, or through a cached reflective defaults constructor when
 * keys are absent. toJson emits the same five names in order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseMaintenanceDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<FirebaseMaintenanceDto>() {
  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("FirebaseMaintenanceDto").append(')') }


  /**
   * Positions 0 to 4 are the selectName results handled in fromJson and line up with mask bits 1,
   * 2, 4, 8 and 16.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "title",
      "message", "allowReadOnly", "updatedAt")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "enabled")

  /**
   * Shared by title and message; it returns null for a JSON null instead of throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "updatedAt")

  @Volatile
  private var constructorRef: Constructor<FirebaseMaintenanceDto>? = null

  override fun fromJson(reader: JsonReader): FirebaseMaintenanceDto {
    var enabled: Boolean? = null
    var title: String? = null
    var message: String? = null
    var allowReadOnly: Boolean? = null
    var updatedAt: Long? = null
    // All bits start set; reading a key clears its bit, even when that key's value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          enabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          allowReadOnly = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          updatedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // -32 has only the five key bits cleared; for example, a body holding just enabled and title
    // gives -1 & ~1 & ~2 = -4, so the defaults constructor runs.
    if (mask0 == -32) {
      return FirebaseMaintenanceDto(
        enabled = enabled,
        title = title,
        message = message,
        allowReadOnly = allowReadOnly,
        updatedAt = updatedAt,
      )
    } else {
      val localConstructor = this.constructorRef ?:
          FirebaseMaintenanceDto::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          String::class.java, String::class.java, Boolean::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // Arguments follow the declared parameter order, then the mask marking which parameters take
      // their defaults, then null for the marker.
      return localConstructor.newInstance(
        enabled,
        title,
        message,
        allowReadOnly,
        updatedAt,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FirebaseMaintenanceDto?) {
    if (value_ == null) {
      // A null DTO is rejected here; nullSafe() turns a null DTO into JSON null before this method
      // runs.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    nullableBooleanAdapter.toJson(writer, value_.enabled)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("allowReadOnly")
    nullableBooleanAdapter.toJson(writer, value_.allowReadOnly)
    writer.name("updatedAt")
    nullableLongAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
