/*
 * Converts GitHubPutContentResponse to and from JSON with Moshi, handing the "content" and
 * "commit" values to nested adapters for their own types. fromJson reads keys in any order, skips
 * unknown ones, and records in a bit mask which fields actually appeared. When both appeared it
 * calls the constructor directly; otherwise it uses Kotlin's synthetic defaults constructor
 * through reflection, so missing fields take their declared defaults. toJson always writes both
 * keys, even when their values are null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GitHubPutContentResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubPutContentResponse>() {
    /**
     * The order here sets the indexes selectName returns: "content" is 0 and "commit" is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content", "commit")

    private val nullableGitHubContentItemAdapter: JsonAdapter<GitHubContentItem?> =
        moshi.adapter<GitHubContentItem?>(
            GitHubContentItem::class.java, emptySet(), "content",
        )

    private val nullableGitHubCommitSummaryAdapter: JsonAdapter<GitHubCommitSummary?> =
        moshi.adapter<GitHubCommitSummary?>(
            GitHubCommitSummary::class.java, emptySet(), "commit",
        )

    /**
     * Caches the reflected constructor after its first lookup; with Volatile, two threads racing
     * here at worst look it up twice.
     */
    @Volatile
    private var constructorRef: Constructor<GitHubPutContentResponse>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("GitHubPutContentResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): GitHubPutContentResponse {
        var content: GitHubContentItem? = null
        var commit: GitHubCommitSummary? = null
        // All bits start set; each key that is read clears its bit (bit 0 for content, bit 1 for
        // commit), and a set bit later tells the defaults constructor to apply that field's
        // default.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys need both their name and value consumed, or the reader would be
                    // misaligned for the next key.
                    reader.skipName()
                    reader.skipValue()
                    continue
                }

                0 -> {
                    content = nullableGitHubContentItemAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // stored as null rather than replaced by a default.
                    mask0 = mask0 and 0x1.inv()
                    continue
                }

                1 -> {
                    commit = nullableGitHubCommitSummaryAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                    continue
                }
            }
        }
        reader.endObject()
        // This equals -1 with bits 0 and 1 cleared, meaning both keys were seen; if only "commit"
        // arrived, the mask is 0xfffffffd and the reflective path runs instead.
        if (mask0 == 0xfffffffc.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return GitHubPutContentResponse(
                content = content,
                commit = commit,
            )
        }
        // The parameter list matches Kotlin's synthetic defaults constructor: the two fields, then
        // the int mask, then the marker type.
        val localConstructor = this.constructorRef ?: GitHubPutContentResponse::class.java.getDeclaredConstructor(
            GitHubContentItem::class.java,
            GitHubCommitSummary::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        // The trailing null fills the marker parameter, which serves only to tell this constructor
        // apart from the public one.
        return localConstructor.newInstance(
            content,
            commit,
        mask0,
        null
        )
    }

    override fun toJson(writer: JsonWriter, `value`: GitHubPutContentResponse?) {
        // Callers that need to write a null response must wrap this adapter with nullSafe().
        if (`value` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("content")
        nullableGitHubContentItemAdapter.toJson(writer, `value`.content)
        writer.name("commit")
        nullableGitHubCommitSummaryAdapter.toJson(writer, `value`.commit)
        writer.endObject()
    }
}
