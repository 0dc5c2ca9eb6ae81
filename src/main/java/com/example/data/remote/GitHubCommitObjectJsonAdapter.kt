/*
 * Converts a JSON object with the keys sha, tree and message to GitHubCommitObject and back
 * through Moshi. fromJson reads the object once and sends each key to its own field adapter,
 * chosen by the key's index in options. Unknown keys are skipped, and a bit mask records whether
 * message appeared. If message appeared, the primary constructor is called directly. Otherwise a
 * reflective constructor that takes the mask is looked up once, cached in constructorRef and
 * invoked, so message takes its default. toJson always writes all three keys in the same order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubCommitObjectJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubCommitObject>() {
    /**
     * The index order here must match the branches in fromJson: 0 is sha, 1 is tree and 2 is
     * message.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sha", "tree", "message")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sha",
    )

    private val gitHubTreeRefAdapter: JsonAdapter<GitHubTreeRef> = moshi.adapter(
        GitHubTreeRef::class.java,
        emptySet(),
        "tree",
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "message",
    )

    /**
     * Volatile makes a constructor found on one thread visible to other threads; a race between
     * threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<GitHubCommitObject>? = null

    override fun toString(): String =
        buildString(40) {
            append("GeneratedJsonAdapter(").append("GitHubCommitObject").append(')')
        }

    override fun fromJson(reader: JsonReader): GitHubCommitObject {
        var sha: String? = null
        var tree: GitHubTreeRef? = null
        var message: String? = null
        // Every bit starts set, and clearing bit 2 (value 4) marks message as present, so -1
        // becomes 0xFFFFFFFB, which is -5.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for sha or tree throws here instead of being stored.
                0 -> sha = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha", "sha", reader)
                1 -> tree = gitHubTreeRefAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tree", "tree", reader)
                2 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xFFFFFFFB.toInt()) {
            if (sha == null) throw Util.missingProperty("sha", "sha", reader)
            if (tree == null) throw Util.missingProperty("tree", "tree", reader)
            return GitHubCommitObject(sha = sha, tree = tree, message = message)
        } else {
            // Only reached when message was absent, so bit 2 is still set in mask0, and that bit
            // tells the defaults constructor to use the default value for message.
            val localConstructor = this.constructorRef ?: GitHubCommitObject::class.java.getDeclaredConstructor(
                String::class.java, GitHubTreeRef::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            if (sha == null) throw Util.missingProperty("sha", "sha", reader)
            if (tree == null) throw Util.missingProperty("tree", "tree", reader)
            return localConstructor.newInstance(sha, tree, message, mask0, null)
        }
    }

    override fun toJson(`writer`: JsonWriter, `value_`: GitHubCommitObject?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sha")
        stringAdapter.toJson(writer, `value_`.sha)
        writer.name("tree")
        gitHubTreeRefAdapter.toJson(writer, `value_`.tree)
        writer.name("message")
        nullableStringAdapter.toJson(writer, `value_`.message)
        writer.endObject()
    }
}
