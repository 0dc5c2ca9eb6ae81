/*
 * Converts FirebaseSignUpAnonymousRequest to and from a JSON object that holds only
 * returnSecureToken. fromJson records in mask0 whether that key was seen. If it was, fromJson
 * calls the constructor directly; if not, it uses a reflected default-argument constructor, cached
 * in constructorRef, so the declared default of true applies.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FirebaseSignUpAnonymousRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FirebaseSignUpAnonymousRequest>() {
    /**
     * Index 0 is the only key the loop handles, and selectName returns -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("returnSecureToken")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "returnSecureToken")

    @Volatile
    private var constructorRef: Constructor<FirebaseSignUpAnonymousRequest>? = null

    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("FirebaseSignUpAnonymousRequest").append(')')
    }

    public override fun fromJson(reader: JsonReader): FirebaseSignUpAnonymousRequest {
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
                    returnSecureToken = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("returnSecureToken", "returnSecureToken", reader)

                    // Clearing bit 0 turns -1 into 0xfffffffe, which is the value the fast-path
                    // check below compares against.
                    mask0 = mask0 and (1 shl 0).inv()
                }
                else -> Unit
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        if (mask0 == 0xfffffffe.toInt()) {
            return FirebaseSignUpAnonymousRequest(
                returnSecureToken = returnSecureToken!!
            )
        }
        // For example, with {} mask0 stays -1 and bit 0 is set, so the constructor replaces the
        // false placeholder with the default true.
        val constructorRef = this.constructorRef
            ?: (FirebaseSignUpAnonymousRequest::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
        return constructorRef.newInstance(
            returnSecureToken,
            mask0,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: FirebaseSignUpAnonymousRequest?) {
        // Null values are refused; a caller that must write null has to wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("returnSecureToken")
        booleanAdapter.toJson(writer, value_.returnSecureToken)
        writer.endObject()
    }
}
