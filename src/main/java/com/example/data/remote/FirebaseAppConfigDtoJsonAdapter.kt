/*
 * Converts FirebaseAppConfigDto to and from a JSON object with Moshi. fromJson reads the four
 * known keys in any order through shared delegate adapters, skips every other key, and records in
 * an int bitmask which keys appeared. When all four appeared, it calls the primary constructor.
 * Otherwise it reaches the defaults constructor by reflection and passes the mask, so absent
 * parameters take their declared defaults. toJson always writes the same four keys in a fixed
 * order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FirebaseAppConfigDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FirebaseAppConfigDto>() {

    /**
     * The position of each name in this list is the index that selectName returns, so the branches
     * in fromJson must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "defaultStorageLimitBytes",
        "maxSingleFileBytes",
        "features",
        "updatedAt",
    )

    /**
     * One Long? delegate is reused for defaultStorageLimitBytes, maxSingleFileBytes and updatedAt.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "defaultStorageLimitBytes")

    private val nullableFirebaseFeatureFlagsDtoAdapter: JsonAdapter<FirebaseFeatureFlagsDto?> =
        moshi.adapter(FirebaseFeatureFlagsDto::class.java, emptySet(), "features")

    @Volatile
    private var constructorRef: Constructor<FirebaseAppConfigDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "FirebaseAppConfigDto" + ")"

    override fun fromJson(reader: JsonReader): FirebaseAppConfigDto {
        var defaultStorageLimitBytes: Long? = null
        var maxSingleFileBytes: Long? = null
        var features: FirebaseFeatureFlagsDto? = null
        var updatedAt: Long? = null
        // All 32 bits start set, and each recognised key clears its own bit even when its value is
        // an explicit null, so a set bit means the key was absent.
        var mask0: Int = -0x0001

        reader.beginObject()
        while (reader.hasNext()) {
            // A result of -1 means the name is not in options, so the name and its whole value are
            // skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    defaultStorageLimitBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0001.inv()
                }
                1 -> {
                    maxSingleFileBytes = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0002.inv()
                }
                2 -> {
                    features = nullableFirebaseFeatureFlagsDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0004.inv()
                }
                3 -> {
                    updatedAt = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0008.inv()
                }
            }
        }
        reader.endObject()

        // The value 0xfffffff0 means bits 0 to 3 were all cleared. For example, JSON with only
        // "features" leaves mask0 = 0xfffffffb, so bits 0, 1 and 3 tell the defaults constructor
        // to use declared defaults for the other three parameters.
        return if (mask0 == 0xfffffff0.toInt()) {
            FirebaseAppConfigDto(
                defaultStorageLimitBytes,
                maxSingleFileBytes,
                features,
                updatedAt,
            )
        } else {
            // The parameters are the four properties, then the int mask, then Moshi's marker type;
            // the trailing null fills the marker slot.
            val localConstructor: Constructor<FirebaseAppConfigDto> = constructorRef ?: FirebaseAppConfigDto::class.java
                .getDeclaredConstructor(
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    FirebaseFeatureFlagsDto::class.java,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            localConstructor.newInstance(
                defaultStorageLimitBytes,
                maxSingleFileBytes,
                features,
                updatedAt,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: FirebaseAppConfigDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("defaultStorageLimitBytes")
        nullableLongAdapter.toJson(writer, value.defaultStorageLimitBytes)
        writer.name("maxSingleFileBytes")
        nullableLongAdapter.toJson(writer, value.maxSingleFileBytes)
        writer.name("features")
        nullableFirebaseFeatureFlagsDtoAdapter.toJson(writer, value.features)
        writer.name("updatedAt")
        nullableLongAdapter.toJson(writer, value.updatedAt)
        writer.endObject()
    }
}
