/*
 * Converts FirebaseAnnouncementDto to and from JSON objects with Moshi. Reading walks the object's
 * keys once and matches each against a fixed name list. Each value goes to a shared nullable
 * String, Boolean or Long adapter, and one bit of an Int mask is cleared per key seen. When all
 * thirteen keys arrived, the plain constructor is called. Otherwise the mask goes to Kotlin's
 * defaults constructor, which is looked up once and cached. Writing emits every property in
 * declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class FirebaseAnnouncementDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FirebaseAnnouncementDto>() {
  /**
   * A name's position here is the number matched in fromJson and its bit in mask0, so adding or
   * reordering a name must update both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "message",
      "severity", "imageUrl", "active", "actionButtonEnabled", "actionButtonText",
      "actionUrl", "scheduledAt", "expiresAt", "createdAt", "updatedAt")

  /**
   * One instance serves every String property in both directions.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * Boolean::class.javaObjectType requests the boxed type, matching the nullable Boolean?
   * properties; the Long adapter below does the same.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "active")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "scheduledAt")

  @Volatile
  private var constructorRef: Constructor<FirebaseAnnouncementDto>? = null

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("FirebaseAnnouncementDto").append(')')
  }

  public override fun fromJson(reader: JsonReader): FirebaseAnnouncementDto {
    var id: String? = null
    var title: String? = null
    var message: String? = null
    var severity: String? = null
    var imageUrl: String? = null
    var active: Boolean? = null
    var actionButtonEnabled: Boolean? = null
    var actionButtonText: String? = null
    var actionUrl: String? = null
    var scheduledAt: Long? = null
    var expiresAt: Long? = null
    var createdAt: Long? = null
    var updatedAt: Long? = null
    // Starts with all 32 bits set, and each key read clears its own bit, so any set bit among the
    // low 13 marks a property absent from the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's position in options, or -1 for a key not listed there,
      // leaving that name unconsumed.
      when (reader.selectName(options)) {
        -1 -> {
          // An unknown key needs both its name and its whole value skipped, nested objects or
          // arrays included, before the next key can be read.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null is passed on
          // rather than replaced by the default.
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          severity = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          imageUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          active = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          actionButtonEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          actionButtonText = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          actionUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          scheduledAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          expiresAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          createdAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          updatedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // Every property was read; otherwise the defaults constructor fills in the missing ones.
    if (mask0 == 0xffffe000.toInt()) {
      // Clearing bits 0x1 through 0x1000 removes 0x1FFF from -1, which leaves 0xFFFFE000. Only
      // then does every parameter have a read value.
      return FirebaseAnnouncementDto(
        id = id,
        title = title,
        message = message,
        severity = severity,
        imageUrl = imageUrl,
        active = active,
        actionButtonEnabled = actionButtonEnabled,
        actionButtonText = actionButtonText,
        actionUrl = actionUrl,
        scheduledAt = scheduledAt,
        expiresAt = expiresAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = this.constructorRef
      if (localConstructor == null) {
        // The signature lists the thirteen property types, then the Int mask and the
        // DefaultConstructorMarker that Kotlin adds for default arguments. It must track the data
        // class's parameter list exactly.
        localConstructor = FirebaseAnnouncementDto::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Boolean::class.javaObjectType, Boolean::class.javaObjectType,
            String::class.java, String::class.java, Long::class.javaObjectType,
            Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // For example, JSON holding only id and title gives mask 0xFFFFFFFC, so every other
      // parameter takes its declared default of null; the final null fills the marker slot.
      return localConstructor.newInstance(
      id,
      title,
      message,
      severity,
      imageUrl,
      active,
      actionButtonEnabled,
      actionButtonText,
      actionUrl,
      scheduledAt,
      expiresAt,
      createdAt,
      updatedAt,
      mask0,
      null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: FirebaseAnnouncementDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    // Every property is written, nulls included; whether a null pair appears in the output depends
    // on the JsonWriter's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("severity")
    nullableStringAdapter.toJson(writer, value_.severity)
    writer.name("imageUrl")
    nullableStringAdapter.toJson(writer, value_.imageUrl)
    writer.name("active")
    nullableBooleanAdapter.toJson(writer, value_.active)
    writer.name("actionButtonEnabled")
    nullableBooleanAdapter.toJson(writer, value_.actionButtonEnabled)
    writer.name("actionButtonText")
    nullableStringAdapter.toJson(writer, value_.actionButtonText)
    writer.name("actionUrl")
    nullableStringAdapter.toJson(writer, value_.actionUrl)
    writer.name("scheduledAt")
    nullableLongAdapter.toJson(writer, value_.scheduledAt)
    writer.name("expiresAt")
    nullableLongAdapter.toJson(writer, value_.expiresAt)
    writer.name("createdAt")
    nullableLongAdapter.toJson(writer, value_.createdAt)
    writer.name("updatedAt")
    nullableLongAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
