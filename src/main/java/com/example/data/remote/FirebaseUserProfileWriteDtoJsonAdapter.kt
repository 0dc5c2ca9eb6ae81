/*
 * Converts FirebaseUserProfileWriteDto to and from a JSON object with ten named fields, using
 * Moshi. fromJson reads keys in any order into local nullable holders and rejects nulls for
 * required fields. It also keeps a bitmask of which defaulted fields (createdAt, authUid)
 * appeared. When both appeared it calls the constructor directly; otherwise it uses the Kotlin
 * defaults constructor, found by reflection and cached in constructorRef. toJson writes all ten
 * fields in a fixed order through the same delegate adapters.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseUserProfileWriteDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<FirebaseUserProfileWriteDto>() {
  /**
   * This order fixes the indices selectName returns in fromJson (githubUsername is 0, authUid is
   * 9), so reordering breaks both the when branches and the mask bit positions.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("githubUsername",
      "githubUserId", "repoName", "repoUrl", "repoConnected", "appVersion", "createdAt",
      "lastSeenAt", "lastSyncAt", "authUid")

  /**
   * Reused for every required String field, not only githubUsername.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "githubUsername")

  /**
   * Also serves lastSeenAt and lastSyncAt, all three being required longs.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "githubUserId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "repoConnected")

  /**
   * Boxed Long type, so a JSON null for createdAt reads as null instead of failing.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "createdAt")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "authUid")

  @Volatile
  private var constructorRef: Constructor<FirebaseUserProfileWriteDto>? = null

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("FirebaseUserProfileWriteDto").append(')')
  }

  override fun fromJson(reader: JsonReader): FirebaseUserProfileWriteDto {
    var githubUsername: String? = null
    var githubUserId: Long? = null
    var repoName: String? = null
    var repoUrl: String? = null
    var repoConnected: Boolean? = null
    var appVersion: String? = null
    var createdAt: Long? = null
    var lastSeenAt: Long? = null
    var lastSyncAt: Long? = null
    var authUid: String? = null
    // A set bit i means parameter i was absent and should take its default; starting at -1 marks
    // every parameter absent, and only defaulted ones are ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for a required field throws here, while a missing key is only
        // caught after the loop by missingProperty.
        0 -> githubUsername = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("githubUsername", "githubUsername", reader)
        1 -> githubUserId = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("githubUserId", "githubUserId", reader)
        2 -> repoName = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("repoName", "repoName", reader)
        3 -> repoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("repoUrl",
            "repoUrl", reader)
        4 -> repoConnected = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("repoConnected", "repoConnected", reader)
        5 -> appVersion = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("appVersion", "appVersion", reader)
        6 -> {
          createdAt = nullableLongAdapter.fromJson(reader)
          // createdAt is parameter 6, so clearing bit 0x40 gives 0xffffffbf; this happens even
          // when the value read is null, so an explicit null is kept rather than replaced by the
          // default.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> lastSeenAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastSeenAt",
            "lastSeenAt", reader)
        8 -> lastSyncAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastSyncAt",
            "lastSyncAt", reader)
        9 -> {
          authUid = nullableStringAdapter.fromJson(reader)
          // authUid is parameter 9, bit 0x200, hence 0xfffffdff; a duplicate key overwrites the
          // holder and clears the bit again.
          mask0 = mask0 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffdbf is -1 with bits 6 and 9 cleared, so both defaulted keys were present, even as
    // nulls; if createdAt is missing the mask stays 0xfffffdff and control falls through to the
    // reflective path.
    if (mask0 == 0xfffffdbf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FirebaseUserProfileWriteDto(
        githubUsername = githubUsername ?: throw Util.missingProperty("githubUsername",
            "githubUsername", reader),
        githubUserId = githubUserId ?: throw Util.missingProperty("githubUserId",
            "githubUserId", reader),
        repoName = repoName ?: throw Util.missingProperty("repoName", "repoName", reader),
        repoUrl = repoUrl ?: throw Util.missingProperty("repoUrl", "repoUrl", reader),
        repoConnected = repoConnected ?: throw Util.missingProperty("repoConnected",
            "repoConnected", reader),
        appVersion = appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
        createdAt = createdAt,
        lastSeenAt = lastSeenAt ?: throw Util.missingProperty("lastSeenAt", "lastSeenAt", reader),
        lastSyncAt = lastSyncAt ?: throw Util.missingProperty("lastSyncAt", "lastSyncAt", reader),
        authUid = authUid
      )
    }
    // Reflectively invoke the synthetic defaults constructor (provides defaults and masks)
    val localConstructor: Constructor<FirebaseUserProfileWriteDto> = this.constructorRef ?:
        FirebaseUserProfileWriteDto::class.java.getDeclaredConstructor(String::class.java,
        Long::class.javaPrimitiveType, String::class.java, String::class.java,
        Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaObjectType,
        Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
        }
    // Required fields are still checked first; mask0 tells the constructor which of createdAt and
    // authUid to default, and the trailing null fills the DefaultConstructorMarker slot.
    return localConstructor.newInstance(
        githubUsername ?: throw Util.missingProperty("githubUsername", "githubUsername", reader),
        githubUserId ?: throw Util.missingProperty("githubUserId", "githubUserId", reader),
        repoName ?: throw Util.missingProperty("repoName", "repoName", reader),
        repoUrl ?: throw Util.missingProperty("repoUrl", "repoUrl", reader),
        repoConnected ?: throw Util.missingProperty("repoConnected", "repoConnected", reader),
        appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
        createdAt,
        lastSeenAt ?: throw Util.missingProperty("lastSeenAt", "lastSeenAt", reader),
        lastSyncAt ?: throw Util.missingProperty("lastSyncAt", "lastSyncAt", reader),
        authUid,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: FirebaseUserProfileWriteDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields go out in a fixed order regardless of the order fromJson accepted them in.
    writer.beginObject()
    writer.name("githubUsername")
    stringAdapter.toJson(writer, value_.githubUsername)
    writer.name("githubUserId")
    longAdapter.toJson(writer, value_.githubUserId)
    writer.name("repoName")
    stringAdapter.toJson(writer, value_.repoName)
    writer.name("repoUrl")
    stringAdapter.toJson(writer, value_.repoUrl)
    writer.name("repoConnected")
    booleanAdapter.toJson(writer, value_.repoConnected)
    writer.name("appVersion")
    stringAdapter.toJson(writer, value_.appVersion)
    // A null createdAt or authUid is handed to the writer as JSON null, and the writer's
    // serializeNulls setting decides whether the pair appears.
    writer.name("createdAt")
    nullableLongAdapter.toJson(writer, value_.createdAt)
    writer.name("lastSeenAt")
    longAdapter.toJson(writer, value_.lastSeenAt)
    writer.name("lastSyncAt")
    longAdapter.toJson(writer, value_.lastSyncAt)
    writer.name("authUid")
    nullableStringAdapter.toJson(writer, value_.authUid)
    writer.endObject()
  }
}
