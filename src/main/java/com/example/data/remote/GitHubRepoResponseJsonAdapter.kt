/*
 * Converts GitHubRepoResponse to and from JSON with Moshi. fromJson reads keys in any order into
 * locals and records in a bit mask which of the two defaulted properties arrived. When both
 * arrived it calls the constructor directly. Otherwise it passes the mask to the Kotlin defaults
 * constructor, which it looks up by reflection once and then caches. Required fields throw when
 * null or absent, unknown keys are skipped, and toJson writes all eight keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION_ERROR")
internal class GitHubRepoResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubRepoResponse>() {
    /**
     * The order here fixes the indexes that selectName returns, and the when branches in fromJson
     * rely on them, so moving a name without moving its branch would map keys to the wrong
     * property.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "name", "full_name", "private", "html_url", "default_branch", "size", "permissions")

    /**
     * One Long adapter serves both id and size, just as the String adapter below serves name,
     * full_name, html_url and default_branch.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "private")

    private val nullableGitHubPermissionsAdapter: JsonAdapter<GitHubPermissions?> =
        moshi.adapter(GitHubPermissions::class.java, emptySet(), "permissions")

    @Volatile
    private var constructorRef: Constructor<GitHubRepoResponse>? = null

    override fun fromJson(reader: JsonReader): GitHubRepoResponse {
        // Each bit stands for one constructor parameter, and a set bit tells the defaults
        // constructor to use that parameter's default. Every bit starts set, so an absent optional
        // field falls back to its default.
        var mask0 = -1
        var id: Long? = null
        var name: String? = null
        var fullName: String? = null
        var privateValue: Boolean? = null
        var htmlUrl: String? = null
        var defaultBranch: String? = null
        // Starts at 0L so the variable always holds a value, but mask0 decides whether the
        // constructor actually uses it.
        var size: Long? = 0L
        var permissions: GitHubPermissions? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a required field throws at once, naming both the Kotlin
                    // property and the JSON key.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }

                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }

                2 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName", "full_name", reader)
                }

                3 -> {
                    privateValue = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("private_", "private", reader)
                }

                4 -> {
                    htmlUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("htmlUrl", "html_url", reader)
                }

                5 -> {
                    defaultBranch =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("defaultBranch", "default_branch", reader)
                }

                6 -> {
                    size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size", reader)
                    // size is the seventh parameter, so clearing 0x40 (bit 6) marks it as
                    // supplied.
                    mask0 = mask0 and 0x40.inv()
                }

                7 -> {
                    permissions = nullableGitHubPermissionsAdapter.fromJson(reader)
                    // permissions may be JSON null, and reaching this key at all clears bit 7
                    // (0x80), even when the value is null.
                    mask0 = mask0 and 0x80.inv()
                }

                -1 -> {
                    // For an unmatched key, both the name and its value must be consumed, or the
                    // reader would fall out of step with the object.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // In the check that follows, -193 is -1 with 0x40 and 0x80 cleared, so it means size and
        // permissions both arrived and reflection is skipped. If only size arrived the mask is
        // -129, and the reflective path runs instead.
        reader.endObject()
        // Both optional properties were present: call the primary constructor directly
        if (mask0 == -193) return GitHubRepoResponse(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            fullName = fullName ?: throw Util.missingProperty("fullName", "full_name", reader),
            private = privateValue ?: throw Util.missingProperty("private_", "private", reader),
            htmlUrl = htmlUrl ?: throw Util.missingProperty("htmlUrl", "html_url", reader),
            defaultBranch = defaultBranch ?: throw Util.missingProperty("defaultBranch", "default_branch", reader),
            size = size!!,
            permissions = permissions,
        )

        // Otherwise use the synthetic defaults constructor with the presence mask
        val localConstructor: Constructor<GitHubRepoResponse> = this.constructorRef
            ?: GitHubRepoResponse::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                GitHubPermissions::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        // The required values are checked for absence here as well. mask0 tells the constructor
        // which defaults to apply, and the trailing null fills the marker parameter that sets the
        // defaults constructor apart from the primary one.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            fullName ?: throw Util.missingProperty("fullName", "full_name", reader),
            privateValue ?: throw Util.missingProperty("private_", "private", reader),
            htmlUrl ?: throw Util.missingProperty("htmlUrl", "html_url", reader),
            defaultBranch ?: throw Util.missingProperty("defaultBranch", "default_branch", reader),
            size,
            permissions,
            mask0,
            null,
        )
    }

    /**
     * Passing null throws, so callers that need to write nullable values must wrap this adapter
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: GitHubRepoResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // These key names match the options table, so what toJson writes reads back through
        // fromJson.
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("full_name")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("private")
        booleanAdapter.toJson(writer, value_.private)
        writer.name("html_url")
        stringAdapter.toJson(writer, value_.htmlUrl)
        writer.name("default_branch")
        stringAdapter.toJson(writer, value_.defaultBranch)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("permissions")
        // permissions is written through the nullable adapter, so the key is always present in the
        // output.
        nullableGitHubPermissionsAdapter.toJson(writer, value_.permissions)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("GitHubRepoResponse").append(')')
    }
}
