/*
 * Converts a JSON object with five flag keys to and from FirebaseFeatureFlagsDto, reading each
 * value through a shared nullable Boolean or Long adapter. fromJson records which keys appeared in
 * a bitmask. If every key appeared, it calls the constructor directly. Otherwise it uses a
 * reflected defaults constructor, cached in constructorRef, so absent keys keep the class's own
 * defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseFeatureFlagsDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FirebaseFeatureFlagsDto>() {
  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("FirebaseFeatureFlagsDto").append(')') }


  /**
   * The index that selectName returns follows this order, so it must match the branch numbers and
   * mask bits in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uploadsEnabled",
      "downloadsEnabled",
      "textEditorEnabled",
      "gitRecoveryEnabled",
      "maxSingleFileBytes")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "uploadsEnabled")

  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "maxSingleFileBytes")

  /**
   * Filled on the first read that lacks a key; concurrent first reads may each look it up, and the
   * last store is kept.
   */
  @Volatile
  private var constructorRef: Constructor<FirebaseFeatureFlagsDto>? = null

  override fun fromJson(reader: JsonReader): FirebaseFeatureFlagsDto {
    var uploadsEnabled: Boolean? = null
    var downloadsEnabled: Boolean? = null
    var textEditorEnabled: Boolean? = null
    var gitRecoveryEnabled: Boolean? = null
    var maxSingleFileBytes: Long? = null
    // Bit n stays set while the nth key is absent; a key given as JSON null still clears its bit,
    // so null is passed instead of a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown names are skipped along with their values, so extra keys from the server do
          // not fail the read.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          uploadsEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          downloadsEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          textEditorEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          gitRecoveryEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          maxSingleFileBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // -32 is -1 with the low five bits cleared, meaning every key appeared; for example, only
    // uploadsEnabled and maxSingleFileBytes gives -1 & ~1 & ~16 = -18, which takes the defaults
    // path.
    if (mask0 == -32) {
      return FirebaseFeatureFlagsDto(
        uploadsEnabled = uploadsEnabled,
        downloadsEnabled = downloadsEnabled,
        textEditorEnabled = textEditorEnabled,
        gitRecoveryEnabled = gitRecoveryEnabled,
        maxSingleFileBytes = maxSingleFileBytes,
      )
    } else {
      // The Int parameter receives the mask, and each set bit tells Kotlin's defaults constructor
      // to use that parameter's declared default; the marker argument is passed as null.
      val localConstructor = this.constructorRef ?:
          FirebaseFeatureFlagsDto::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          Boolean::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType,
          Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
        uploadsEnabled,
        downloadsEnabled,
        textEditorEnabled,
        gitRecoveryEnabled,
        maxSingleFileBytes,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FirebaseFeatureFlagsDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uploadsEnabled")
    // A null property reaches the nullable adapter, and Moshi's writer then drops the pending name
    // unless serializeNulls is enabled.
    nullableBooleanAdapter.toJson(writer, value_.uploadsEnabled)
    writer.name("downloadsEnabled")
    nullableBooleanAdapter.toJson(writer, value_.downloadsEnabled)
    writer.name("textEditorEnabled")
    nullableBooleanAdapter.toJson(writer, value_.textEditorEnabled)
    writer.name("gitRecoveryEnabled")
    nullableBooleanAdapter.toJson(writer, value_.gitRecoveryEnabled)
    writer.name("maxSingleFileBytes")
    nullableLongAdapter.toJson(writer, value_.maxSingleFileBytes)
    writer.endObject()
  }
}
