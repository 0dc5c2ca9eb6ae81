/*
 * Reads and writes FirebaseAccountStatusDto as a JSON object with optional status, reason and
 * updatedAt keys. It uses one adapter for the two strings and one for the number. fromJson tracks
 * present keys in a bit mask. It uses the plain constructor when all three keys appeared.
 * Otherwise it uses a reflective constructor, cached in constructorRef, that applies the defaults
 * for the missing keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseAccountStatusDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<FirebaseAccountStatusDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "reason", "updatedAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  /**
   * Boxed Long type, so an absent or JSON null updatedAt stays null rather than becoming 0.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "updatedAt")

  @Volatile
  private var constructorRef: Constructor<FirebaseAccountStatusDto>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("FirebaseAccountStatusDto").append(')') }

  override fun fromJson(reader: JsonReader): FirebaseAccountStatusDto {
    var status: String? = null
    var reason: String? = null
    var updatedAt: Long? = null
    // Bits 1, 2 and 4 stand for status, reason and updatedAt. When all three are present, their
    // bits are cleared and the mask is -8, the value tested after the loop.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          updatedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
      }
    }
    reader.endObject()
    // Every property was present, so no defaults are needed.
    if (mask0 == -8) {
      return FirebaseAccountStatusDto(
          status = status,
          reason = reason,
          updatedAt = updatedAt
      )
    }
    // Missing properties: use the synthetic defaults constructor with the bit mask.
    val localConstructor: Constructor<FirebaseAccountStatusDto> = this.constructorRef ?:
        FirebaseAccountStatusDto::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // With only status present, the mask is -2, so reason and updatedAt take their defaults. The
    // last argument, null, fills the marker parameter.
    return localConstructor.newInstance(
        status,
        reason,
        updatedAt,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FirebaseAccountStatusDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.name("updatedAt")
    nullableLongAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
