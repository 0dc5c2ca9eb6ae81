/*
 * Converts ChunkUploadCheckpoint to and from a JSON object with six required fields. fromJson
 * reads keys in any order into nullable locals and hands strings, primitive longs and the nested
 * chunk list to their own adapters. It builds the checkpoint only once the object closes. Each
 * list element is read and written by whatever adapter Moshi supplies for ChunkPartDto. toJson
 * writes the six fields in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ChunkUploadCheckpointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ChunkUploadCheckpoint>() {
    /**
     * selectName returns a name's position in this list, and the when branches in fromJson are
     * keyed to those positions, so the two must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uploadId", "originalPath",
            "originalSize", "fullSha256", "chunkSizeBytes", "uploadedChunks")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "uploadId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "originalSize")

    /**
     * Types.newParameterizedType keeps the element type, which a plain List class would lose to
     * erasure; without it Moshi could not choose an element adapter.
     */
    private val listOfChunkPartDtoAdapter: JsonAdapter<List<ChunkPartDto>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ChunkPartDto::class.java),
            emptySet(), "uploadedChunks")

    /**
     * The capacity 43 is the exact result length: 21 prefix characters, 21 for the type name and
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("ChunkUploadCheckpoint").append(')')
    }

    override fun fromJson(reader: JsonReader): ChunkUploadCheckpoint {
        var uploadId: String? = null
        var originalPath: String? = null
        var originalSize: Long? = null
        var fullSha256: String? = null
        var chunkSizeBytes: Long? = null
        var uploadedChunks: List<ChunkPartDto>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> uploadId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uploadId",
                        "uploadId", reader)
                1 -> originalPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("originalPath",
                        "originalPath", reader)
                2 -> originalSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("originalSize",
                        "originalSize", reader)
                3 -> fullSha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullSha256",
                        "fullSha256", reader)
                4 -> chunkSizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chunkSizeBytes",
                        "chunkSizeBytes", reader)
                // The list adapter consumes the whole array in one call. A JSON null here fails
                // instead of becoming an empty list.
                5 -> uploadedChunks = listOfChunkPartDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uploadedChunks",
                        "uploadedChunks", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unmatched name was skipped above. Its value must also be skipped,
                    // whether it is a scalar, object or array, so the next hasNext sees the
                    // following key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every field is required: a key that never appeared throws here. The checks run in
        // argument order, so an empty object reports uploadId as missing.
        return ChunkUploadCheckpoint(
            uploadId = uploadId ?: throw Util.missingProperty("uploadId", "uploadId", reader),
            originalPath = originalPath ?: throw Util.missingProperty("originalPath",
                    "originalPath", reader),
            originalSize = originalSize ?: throw Util.missingProperty("originalSize",
                    "originalSize", reader),
            fullSha256 = fullSha256 ?: throw Util.missingProperty("fullSha256", "fullSha256", reader),
            chunkSizeBytes = chunkSizeBytes ?: throw Util.missingProperty("chunkSizeBytes",
                    "chunkSizeBytes", reader),
            uploadedChunks = uploadedChunks ?: throw Util.missingProperty("uploadedChunks",
                    "uploadedChunks", reader)
        )
    }

    /**
     * Null is refused instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: ChunkUploadCheckpoint?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uploadId")
        stringAdapter.toJson(writer, value_.uploadId)
        writer.name("originalPath")
        stringAdapter.toJson(writer, value_.originalPath)
        writer.name("originalSize")
        longAdapter.toJson(writer, value_.originalSize)
        writer.name("fullSha256")
        stringAdapter.toJson(writer, value_.fullSha256)
        writer.name("chunkSizeBytes")
        longAdapter.toJson(writer, value_.chunkSizeBytes)
        writer.name("uploadedChunks")
        listOfChunkPartDtoAdapter.toJson(writer, value_.uploadedChunks)
        writer.endObject()
    }
}
