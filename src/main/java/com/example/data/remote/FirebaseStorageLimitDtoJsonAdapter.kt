/*
 * Converts FirebaseStorageLimitDto to and from a JSON object with three optional keys. fromJson
 * clears one bit of mask0 for each of limitBytes, assignedBy and updatedAt that it reads. When all
 * three appeared it uses the plain constructor; otherwise it calls a reflected default-argument
 * constructor cached in constructorRef. One nullable Long adapter serves both limitBytes and
 * updatedAt.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FirebaseStorageLimitDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FirebaseStorageLimitDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("limitBytes", "assignedBy",
        "updatedAt")

    /**
     * The adapter reads Long objects rather than primitives, so a JSON null is accepted for both
     * fields that use it.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "limitBytes")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "assignedBy")

    @Volatile
    private var constructorRef: Constructor<FirebaseStorageLimitDto>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("FirebaseStorageLimitDto").append(')')
    }

    public override fun fromJson(reader: JsonReader): FirebaseStorageLimitDto {
        var limitBytes: Long? = null
        var assignedBy: String? = null
        var updatedAt: Long? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null is accepted and still clears the bit, so an explicit null and a
                    // value of null give the same field.
                    limitBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    assignedBy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    updatedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // All three bits cleared gives 0xfffffff8; for example, {"limitBytes":5} leaves bits 1 and
        // 2 set and takes the reflective path below.
        @Suppress("UNCHECKED_CAST")
        if (mask0 == 0xfffffff8.toInt()) {
            return FirebaseStorageLimitDto(
                limitBytes = limitBytes,
                assignedBy = assignedBy,
                updatedAt = updatedAt
            )
        }
        // Every default is null, so both paths build equal objects; the mask only decides which
        // constructor runs.
        val constructorRef = this.constructorRef
            ?: (FirebaseStorageLimitDto::class.java.getDeclaredConstructor(Long::class.javaObjectType, String::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
        return constructorRef.newInstance(
            limitBytes,
            assignedBy,
            updatedAt,
            mask0,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: FirebaseStorageLimitDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All three names are written even when a value is null; whether a null pair appears in
        // the output depends on the writer's serializeNulls setting.
        writer.name("limitBytes")
        nullableLongAdapter.toJson(writer, value_.limitBytes)
        writer.name("assignedBy")
        nullableStringAdapter.toJson(writer, value_.assignedBy)
        writer.name("updatedAt")
        nullableLongAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
