/*
 * Converts GitHubTreeNode to and from a JSON object with the keys path, mode, type, sha and size.
 * fromJson gathers the keys in any order into local variables and fails when any of the four
 * strings is missing or null. It also records in mask0 whether size appeared. When size appeared
 * it calls the constructor directly; otherwise it calls a reflectively found constructor, cached
 * in constructorRef, so the class supplies size itself. toJson always writes all five keys in one
 * fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubTreeNodeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubTreeNode>() {
    /**
     * Key order fixes the indexes that selectName returns below: path 0, mode 1, type 2, sha 3,
     * size 4; any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("path",
        "mode",
        "type",
        "sha",
        "size")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "path")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "size")

    @Volatile
    private var constructorRef: Constructor<GitHubTreeNode>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("GitHubTreeNode").append(')') }

    override fun fromJson(reader: JsonReader): GitHubTreeNode {
        var path: String? = null
        var mode: String? = null
        var type: String? = null
        var sha: String? = null
        var size: Long? = null
        // All bits start set, and only bit 0x10 (the fifth parameter, size) is ever cleared, when
        // the size key appears; a set bit tells the constructor to use the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> path = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path",
                    "path", reader)

                1 -> mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode",
                    "mode", reader)

                2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                    "type", reader)

                3 -> sha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha",
                    reader)

                4 -> {
                    // An explicit JSON null is kept as null and still counts as present, so the
                    // class default is not used in that case.
                    size = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with size present, mask0 is -17, which equals 0x10.inv(), so the plain
        // constructor runs; with size absent, mask0 stays -1 and execution falls through.
        if (mask0 == 0x10.inv()) {
            return GitHubTreeNode(
                path = path ?: throw Util.missingProperty("path", "path", reader),
                mode = mode ?: throw Util.missingProperty("mode", "mode", reader),
                type = type ?: throw Util.missingProperty("type", "type", reader),
                sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
                size = size
            )
        }
        // "size" was absent: use the synthetic defaults constructor so the declared default applies
        val localConstructor: Constructor<GitHubTreeNode> = this.constructorRef
            ?: GitHubTreeNode::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java,
                Long::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The arguments are the five fields, then the mask, then null for the marker parameter;
        // the required strings are checked for absence here just as on the direct path.
        return localConstructor.newInstance(
            path ?: throw Util.missingProperty("path", "path", reader),
            mode ?: throw Util.missingProperty("mode", "mode", reader),
            type ?: throw Util.missingProperty("type", "type", reader),
            sha ?: throw Util.missingProperty("sha", "sha", reader),
            size,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubTreeNode?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("path")
        stringAdapter.toJson(writer, value.path)
        writer.name("mode")
        stringAdapter.toJson(writer, value.mode)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("sha")
        stringAdapter.toJson(writer, value.sha)
        writer.name("size")
        nullableLongAdapter.toJson(writer, value.size)
        writer.endObject()
    }
}
