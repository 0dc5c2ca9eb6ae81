/*
 * Reads and writes FirebaseAuthTokenResponse as a JSON object of four string fields through Moshi,
 * and one nullable String delegate serves all four. fromJson skips unknown keys and tracks in a
 * bitmask which of the four keys appeared. If all four appeared, it uses the primary constructor;
 * otherwise the reflected defaults constructor receives the mask, so absent fields get their null
 * defaults. toJson writes the four keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseAuthTokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FirebaseAuthTokenResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("idToken", "refreshToken", "expiresIn", "localId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "idToken")

    @Volatile
    private var constructorRef: Constructor<FirebaseAuthTokenResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FirebaseAuthTokenResponse)"

    override fun fromJson(reader: JsonReader): FirebaseAuthTokenResponse {
        var idToken: String? = null
        var refreshToken: String? = null
        var expiresIn: String? = null
        var localId: String? = null
        // The value -1 sets every bit, and a key's bit is cleared when the key is read, even if
        // its value is JSON null.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // The indices follow the order in options; -1 means the name is unknown, and it is
            // skipped together with its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    idToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0001.inv()
                }
                1 -> {
                    refreshToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0002.inv()
                }
                2 -> {
                    expiresIn = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0004.inv()
                }
                3 -> {
                    localId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0008.inv()
                }
            }
        }
        reader.endObject()
        // For example, a body holding only idToken and refreshToken leaves mask0 = 0xfffffffc, so
        // expiresIn and localId fall back to null through the defaults constructor. The result is
        // the same as reading them as null.
        return if (mask0 == 0xfffffff0.toInt()) {
            FirebaseAuthTokenResponse(idToken, refreshToken, expiresIn, localId)
        } else {
            (constructorRef ?: FirebaseAuthTokenResponse::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }).newInstance(idToken, refreshToken, expiresIn, localId, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: FirebaseAuthTokenResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("idToken")
        nullableStringAdapter.toJson(writer, value.idToken)
        writer.name("refreshToken")
        nullableStringAdapter.toJson(writer, value.refreshToken)
        writer.name("expiresIn")
        nullableStringAdapter.toJson(writer, value.expiresIn)
        writer.name("localId")
        nullableStringAdapter.toJson(writer, value.localId)
        writer.endObject()
    }
}
