/*
 * Converts between JSON objects and GitHubContentItem in both directions for Moshi. fromJson
 * matches each key against a fixed list and reads its value with an adapter chosen by property
 * type. It records in a bitmask which of size, content and encoding appeared. When all three
 * appeared it calls the constructor directly; otherwise it reflectively calls the synthetic
 * constructor, which fills the absent ones from their Kotlin defaults. toJson always writes all
 * seven keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubContentItemJsonAdapter(moshi: Moshi) : JsonAdapter<GitHubContentItem>() {
  /**
   * Cached synthetic default-argument constructor, looked up on the first parse that lacks a
   * defaulted key. It is volatile so other threads see the write; a race only repeats the same
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<GitHubContentItem>? = null

  /**
   * selectName returns a key's index in this list, or -1 if it is not listed, so this order must
   * match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "path", "sha", "size",
      "type", "content", "encoding")

  /**
   * One String adapter serves name, path, sha and type; fromJson itself rejects a null result for
   * these properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "size")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "content")

  /**
   * Capacity 39 is the exact length of the built text.
   */
  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("GitHubContentItem").append(')') }

  public override fun fromJson(reader: JsonReader): GitHubContentItem {
    var localName: String? = null
    var localPath: String? = null
    var localSha: String? = null
    // Starts as 0L, not null, so a primitive long can always be passed. If the key is absent, bit
    // 3 stays set and the constructor's default replaces it.
    var localSize: Long? = 0L
    var localType: String? = null
    var localContent: String? = null
    var localEncoding: String? = null
    // Bit n stands for constructor parameter n, and a set bit means use the default. All bits
    // start set; reading size, content or encoding clears bit 3, 5 or 6.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key present with a null value fails here, while an absent required key fails later in
        // missingProperty.
        0 -> localName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> localPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path",
            "path", reader)
        2 -> localSha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha",
            reader)
        3 -> {
          localSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> localType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        5 -> {
          // An explicit JSON null still clears bit 5, so content becomes null rather than its
          // default.
          localContent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          localEncoding = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff97 is -1 with bits 3, 5 and 6 cleared, meaning all three defaulted keys were
    // present. For example, a body with size but no content or encoding leaves mask0 at
    // 0xfffffff7, so the reflective path runs with bits 5 and 6 set.
    if (mask0 == 0xffffff97.toInt()) {
      return GitHubContentItem(
        name = localName ?: throw Util.missingProperty("name", "name", reader),
        path = localPath ?: throw Util.missingProperty("path", "path", reader),
        sha = localSha ?: throw Util.missingProperty("sha", "sha", reader),
        size = localSize!!,
        type = localType ?: throw Util.missingProperty("type", "type", reader),
        content = localContent,
        encoding = localEncoding
      )
    }
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<GitHubContentItem> = this.constructorRef ?:
        GitHubContentItem::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Long::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        localName ?: throw Util.missingProperty("name", "name", reader),
        localPath ?: throw Util.missingProperty("path", "path", reader),
        localSha ?: throw Util.missingProperty("sha", "sha", reader),
        localSize,
        localType ?: throw Util.missingProperty("type", "type", reader),
        localContent,
        localEncoding,
        mask0,
        /* DefaultConstructorMarker */ null)
  }

  public override fun toJson(writer: JsonWriter, value_: GitHubContentItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("path")
    stringAdapter.toJson(writer, value_.path)
    writer.name("sha")
    stringAdapter.toJson(writer, value_.sha)
    writer.name("size")
    longAdapter.toJson(writer, value_.size)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("content")
    nullableStringAdapter.toJson(writer, value_.content)
    writer.name("encoding")
    nullableStringAdapter.toJson(writer, value_.encoding)
    writer.endObject()
  }
}
