/*
 * Reads and writes ExchangeGitHubAuthResponse as a JSON object whose four string keys are all
 * optional. fromJson records which keys appeared in a bit mask. When all of them did, it calls the
 * normal constructor. Otherwise it calls a reflective constructor that takes the mask and fills
 * each missing property with its declared default. That constructor is looked up once and kept in
 * constructorRef for later calls, while toJson always writes the four keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ExchangeGitHubAuthResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<ExchangeGitHubAuthResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("customToken", "uid", "userKey",
      "error")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "customToken")

  /**
   * Volatile so that a constructor cached by one thread is seen by others. Two threads making a
   * first call at once may each look it up and store an equivalent Constructor.
   */
  @Volatile
  private var constructorRef: Constructor<ExchangeGitHubAuthResponse>? = null

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("ExchangeGitHubAuthResponse").append(')') }

  override fun fromJson(reader: JsonReader): ExchangeGitHubAuthResponse {
    var customToken: String? = null
    var uid: String? = null
    var userKey: String? = null
    var error: String? = null
    // Starts with all bits set. Each key read clears its bit: customToken 1, uid 2, userKey 4,
    // error 8. A JSON null still counts as present and clears the bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          customToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          uid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          userKey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
      }
    }
    reader.endObject()
    // Every property was present, so no defaults are needed.
    if (mask0 == 0xfffffff0.toInt()) {
      return ExchangeGitHubAuthResponse(
          customToken = customToken,
          uid = uid,
          userKey = userKey,
          error = error
      )
    }
    // Missing properties: use the synthetic defaults constructor with the bit mask.
    val localConstructor: Constructor<ExchangeGitHubAuthResponse> = this.constructorRef ?:
        ExchangeGitHubAuthResponse::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Bits still set mark absent properties. For example, with only uid and error present, the
    // mask is -1 and not 2 and not 8, which is -11. So customToken and userKey take their
    // defaults. The final null fills the marker parameter.
    return localConstructor.newInstance(
        customToken,
        uid,
        userKey,
        error,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ExchangeGitHubAuthResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("customToken")
    nullableStringAdapter.toJson(writer, value_.customToken)
    writer.name("uid")
    nullableStringAdapter.toJson(writer, value_.uid)
    writer.name("userKey")
    nullableStringAdapter.toJson(writer, value_.userKey)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
