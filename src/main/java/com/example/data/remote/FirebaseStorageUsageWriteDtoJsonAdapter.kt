/*
 * Converts FirebaseStorageUsageWriteDto to and from a JSON object with six required keys. Reading
 * matches each key against a fixed option list and hands the value to a shared long, int or string
 * adapter. The DTO is built only after every key has been seen with a non-null value. Writing
 * emits the same six keys in the same order, so its output parses back through fromJson. Unknown
 * keys are skipped on read.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [FirebaseStorageUsageWriteDto].
 */
class FirebaseStorageUsageWriteDtoJsonAdapter(moshi: Moshi) : JsonAdapter<FirebaseStorageUsageWriteDto>() {
    /**
     * Position in this list is the index selectName returns, so the when branches in fromJson must
     * follow this exact order; reordering or inserting a name would route values into the wrong
     * variable.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "measuredBytes",
        "repoSizeKb",
        "fileCount",
        "folderCount",
        "verifiedAt",
        "verificationSource"
    )

    /**
     * One long adapter serves measuredBytes, repoSizeKb and verifiedAt; the last argument is only
     * the name Moshi reports if the adapter cannot be built.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "measuredBytes")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "fileCount")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "verificationSource")

    override fun toString(): String {
        return buildString(50) { append("GeneratedJsonAdapter(").append("FirebaseStorageUsageWriteDto").append(')') }
    }

    override fun fromJson(reader: JsonReader): FirebaseStorageUsageWriteDto {
        // Each property starts as null so that, after the loop, null means the key never appeared.
        var measuredBytes: Long? = null
        var repoSizeKb: Long? = null
        var fileCount: Int? = null
        var folderCount: Int? = null
        var verifiedAt: Long? = null
        var verificationSource: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value; for {"fileCount":3,"x":1} this selects
            // branch 2, then -1 for x, which skips both its name and value.
            when (reader.selectName(options)) {
                0 -> {
                    measuredBytes = longAdapter.fromJson(reader)
                    // A JSON null for a present key is rejected here, reporting the key name and
                    // reader path, rather than left to the missing-key checks.
                    if (measuredBytes == null) throw Util.unexpectedNull("measuredBytes", "measuredBytes", reader)
                }
                1 -> {
                    repoSizeKb = longAdapter.fromJson(reader)
                    if (repoSizeKb == null) throw Util.unexpectedNull("repoSizeKb", "repoSizeKb", reader)
                }
                2 -> {
                    fileCount = intAdapter.fromJson(reader)
                    if (fileCount == null) throw Util.unexpectedNull("fileCount", "fileCount", reader)
                }
                3 -> {
                    folderCount = intAdapter.fromJson(reader)
                    if (folderCount == null) throw Util.unexpectedNull("folderCount", "folderCount", reader)
                }
                4 -> {
                    verifiedAt = longAdapter.fromJson(reader)
                    if (verifiedAt == null) throw Util.unexpectedNull("verifiedAt", "verifiedAt", reader)
                }
                5 -> {
                    verificationSource = stringAdapter.fromJson(reader)
                    if (verificationSource == null) throw Util.unexpectedNull("verificationSource", "verificationSource", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Checks run in declaration order, so an object lacking both fileCount and verifiedAt
        // reports only fileCount.
        if (measuredBytes == null) throw Util.missingProperty("measuredBytes", "measuredBytes", reader)
        if (repoSizeKb == null) throw Util.missingProperty("repoSizeKb", "repoSizeKb", reader)
        if (fileCount == null) throw Util.missingProperty("fileCount", "fileCount", reader)
        if (folderCount == null) throw Util.missingProperty("folderCount", "folderCount", reader)
        if (verifiedAt == null) throw Util.missingProperty("verifiedAt", "verifiedAt", reader)
        if (verificationSource == null) throw Util.missingProperty("verificationSource", "verificationSource", reader)

        return FirebaseStorageUsageWriteDto(
            measuredBytes = measuredBytes,
            repoSizeKb = repoSizeKb,
            fileCount = fileCount,
            folderCount = folderCount,
            verifiedAt = verifiedAt,
            verificationSource = verificationSource
        )
    }

    override fun toJson(writer: JsonWriter, value_: FirebaseStorageUsageWriteDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys use the exact spellings in options, so fromJson maps each written name back to its
        // index.
        writer.beginObject()
        writer.name("measuredBytes")
        longAdapter.toJson(writer, value_.measuredBytes)
        writer.name("repoSizeKb")
        longAdapter.toJson(writer, value_.repoSizeKb)
        writer.name("fileCount")
        intAdapter.toJson(writer, value_.fileCount)
        writer.name("folderCount")
        intAdapter.toJson(writer, value_.folderCount)
        writer.name("verifiedAt")
        longAdapter.toJson(writer, value_.verifiedAt)
        writer.name("verificationSource")
        stringAdapter.toJson(writer, value_.verificationSource)
        writer.endObject()
    }
}
