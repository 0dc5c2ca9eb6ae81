/*
 * Converts ChunkPartDto to and from a JSON object whose five fields are all required. fromJson
 * matches each key against a fixed option list and reads the value with an Int, String or Long
 * adapter into a nullable local. It builds the object only after the closing brace. toJson writes
 * all five fields in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ChunkPartDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ChunkPartDto>() {
    /**
     * selectName returns a name's position in this list, and the when branches in fromJson are
     * keyed to those positions. Reordering one without the other sends values into the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("index", "chunkPath",
            "blobSha1", "sha256", "sizeBytes")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "index")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "chunkPath")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "sizeBytes")

    /**
     * The capacity 34 is the exact length of the result: 21 characters of prefix, 12 of the type
     * name and one closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ChunkPartDto").append(')')
    }

    override fun fromJson(reader: JsonReader): ChunkPartDto {
        var index: Int? = null
        var chunkPath: String? = null
        var blobSha1: String? = null
        var sha256: String? = null
        var sizeBytes: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key seen twice keeps the value read last, because each branch overwrites its
            // local.
            when (reader.selectName(options)) {
                0 -> index = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("index",
                        "index", reader)
                1 -> chunkPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chunkPath",
                        "chunkPath", reader)
                2 -> blobSha1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blobSha1",
                        "blobSha1", reader)
                3 -> sha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha256",
                        "sha256", reader)
                4 -> sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sizeBytes",
                        "sizeBytes", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName does not consume a name it fails to match, so the name is skipped
                    // above. The value must be skipped too, so the reader stands at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared throws here. The checks run in argument order, so an empty
        // object reports index as missing.
        return ChunkPartDto(
            index = index ?: throw Util.missingProperty("index", "index", reader),
            chunkPath = chunkPath ?: throw Util.missingProperty("chunkPath", "chunkPath", reader),
            blobSha1 = blobSha1 ?: throw Util.missingProperty("blobSha1", "blobSha1", reader),
            sha256 = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
            sizeBytes = sizeBytes ?: throw Util.missingProperty("sizeBytes", "sizeBytes", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ChunkPartDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("index")
        intAdapter.toJson(writer, value_.index)
        writer.name("chunkPath")
        stringAdapter.toJson(writer, value_.chunkPath)
        writer.name("blobSha1")
        stringAdapter.toJson(writer, value_.blobSha1)
        writer.name("sha256")
        stringAdapter.toJson(writer, value_.sha256)
        writer.name("sizeBytes")
        longAdapter.toJson(writer, value_.sizeBytes)
        writer.endObject()
    }
}
