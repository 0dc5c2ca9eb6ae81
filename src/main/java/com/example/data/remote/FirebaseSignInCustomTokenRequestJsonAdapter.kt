/*
 * Converts FirebaseSignInCustomTokenRequest to and from a JSON object with the keys token and
 * returnSecureToken. fromJson reads the object once and records in a bit mask whether
 * returnSecureToken appeared. It then calls the plain constructor, or, if that key was absent, a
 * reflected default-argument constructor that is cached in constructorRef. toJson always writes
 * both keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FirebaseSignInCustomTokenRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FirebaseSignInCustomTokenRequest>() {
    /**
     * selectName returns a position in this list, so this order must match the 0 and 1 branches
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token", "returnSecureToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "token")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "returnSecureToken")

    /**
     * The constructor is looked up on first use; if several first calls run at once, each may look
     * it up, and either result is kept.
     */
    @Volatile
    private var constructorRef: Constructor<FirebaseSignInCustomTokenRequest>? = null

    override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("FirebaseSignInCustomTokenRequest").append(')')
    }

    public override fun fromJson(reader: JsonReader): FirebaseSignInCustomTokenRequest {
        var token: String? = null
        var returnSecureToken: Boolean? = false
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for token fails here, while a missing token fails after the
                    // loop.
                    token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                        "token", reader)
                }
                1 -> {
                    returnSecureToken = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("returnSecureToken", "returnSecureToken", reader)

                    // Bit 1 marks returnSecureToken as present; token sets no bit because a
                    // missing token is always an error.
                    mask0 = mask0 and (1 shl 1).inv()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // -1 with bit 1 cleared is 0xfffffffd, so this fast path runs only when returnSecureToken
        // was read.
        @Suppress("UNCHECKED_CAST")
        if (mask0 == 0xfffffffd.toInt()) {
            return FirebaseSignInCustomTokenRequest(
                token = token ?: throw Util.missingProperty("token", "token", reader),
                returnSecureToken = returnSecureToken!!
            )
        }
        // Here bit 1 is still set, so mask0 tells the constructor to use the class default for
        // returnSecureToken and ignore the false placeholder.
        val constructorRef = this.constructorRef
            ?: (FirebaseSignInCustomTokenRequest::class.java.getDeclaredConstructor(String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
        return constructorRef.newInstance(
            token ?: throw Util.missingProperty("token", "token", reader),
            returnSecureToken,
            mask0,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: FirebaseSignInCustomTokenRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("returnSecureToken")
        booleanAdapter.toJson(writer, value_.returnSecureToken)
        writer.endObject()
    }
}
