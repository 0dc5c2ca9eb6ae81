/*
 * Groups stateless helpers for vault entries. A file's lowercased extension is mapped to a
 * FileCategory, and that category feeds the text-editable check, the list filters and the type
 * text searched by matchesAdvancedSearch. Other helpers hash files, streams or byte arrays as
 * lowercase hex SHA-256 or git-blob SHA-1, test bytes for binary content, join and split
 * slash-separated paths, check and clean entry names, and list a zip file's entries. The object
 * holds no state between calls, so the helpers can run in any order.
 */
package com.example.domain.model

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.min

object FileTypeUtils {
    fun extensionOf(name: String): String {
        // A dot at index 0 or at the last index gives no extension, so ".keep" and "name." both
        // return an empty string. In "Photo.JPG" the dot is at 5, which is inside the range, so
        // "jpg" is returned in lowercase.
        val idx = name.lastIndexOf('.')
        return if (idx in 1 until name.length - 1) name.substring(idx + 1).lowercase(Locale.ROOT) else ""
    }

    /**
     * Directories are decided before the name is examined. For names with several dots only the
     * last part counts, so "backup.tar.gz" is an ARCHIVE through "gz" and ".env.local" is looked
     * up as "local".
     */
    fun classify(name: String, isDirectory: Boolean): FileCategory {
        if (isDirectory) return FileCategory.FOLDER
        // A dot-prefixed name such as ".gitignore" is matched by what follows its dot.
        return when (extensionOf(name).ifEmpty { if (name.startsWith('.')) name.drop(1).lowercase(Locale.ROOT) else "" }) {
            "txt", "md", "markdown", "log", "ini", "cfg", "conf", "env", "properties", "csv", "tsv", "keep", "gitignore" -> FileCategory.TEXT
            "kt", "kts", "java", "js", "jsx", "ts", "tsx", "py", "rb", "go", "rs", "c", "cpp", "h", "hpp", "cs", "sh", "bash", "sql", "php", "yml", "yaml", "toml", "gradle" -> FileCategory.CODE
            "json", "geojson" -> FileCategory.JSON
            "xml", "manifest", "plist" -> FileCategory.XML
            "html", "htm", "css" -> FileCategory.HTML
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> FileCategory.IMAGE
            "svg" -> FileCategory.SVG
            "mp3", "wav", "m4a", "aac", "ogg", "flac" -> FileCategory.AUDIO
            "mp4", "webm", "mkv", "mov", "avi", "3gp" -> FileCategory.VIDEO
            "pdf" -> FileCategory.PDF
            "apk", "aab" -> FileCategory.APK
            "dex" -> FileCategory.DEX
            "zip", "rar", "7z", "tar", "gz", "xz", "bz2" -> FileCategory.ARCHIVE
            else -> FileCategory.BINARY
        }
    }

    /**
     * Only these five categories qualify; SVG, which classify keeps apart from IMAGE, is not among
     * them.
     */
    fun isTextEditableCategory(category: FileCategory): Boolean {
        return category == FileCategory.TEXT ||
            category == FileCategory.CODE ||
            category == FileCategory.JSON ||
            category == FileCategory.XML ||
            category == FileCategory.HTML
    }

    /**
     * Each filter reads only fields already stored on the item, so the result depends on the
     * category and extension recorded for it.
     */
    fun matchesFilter(item: VaultItem, filter: FileFilter): Boolean {
        return when (filter) {
            FileFilter.ALL -> true
            FileFilter.FAVORITES -> item.isFavorite
            FileFilter.FOLDERS -> item.isDirectory
            FileFilter.DOCUMENTS -> item.category == FileCategory.PDF ||
                item.category == FileCategory.HTML ||
                item.extension in setOf("", "markdown", "csv", "doc", "")
            FileFilter.TEXT -> item.category == FileCategory.TEXT
            FileFilter.CODE -> item.category in setOf(FileCategory.CODE, FileCategory.JSON, FileCategory.XML, FileCategory.HTML)
            FileFilter.IMAGES -> item.category in setOf(FileCategory.IMAGE, FileCategory.SVG)
            FileFilter.ARCHIVES -> item.category == FileCategory.ARCHIVE
            FileFilter.APK -> item.category in setOf(FileCategory.APK, FileCategory.DEX)
            // The directory check comes on top of the category test, so a directory never counts
            // as OTHER whatever its stored category.
            FileFilter.OTHER -> !item.isDirectory && item.category in setOf(FileCategory.AUDIO, FileCategory.VIDEO, FileCategory.BINARY)
        }
    }

    /** Every query term must match; prefixed terms restrict the match to one attribute. */
    fun matchesAdvancedSearch(item: VaultItem, rawQuery: String): Boolean {
        // Lowercasing once means the exact comparisons below, such as extensionText == expected,
        // compare lowercase with lowercase. A blank or all-space query splits into no terms and
        // matches every item.
        val query = rawQuery.trim().lowercase(Locale.ROOT)
        val terms = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return true
        // An item with lastSyncedAt of zero or less gets an empty date text, so for it every date:
        // term fails. It also fails any bare term that only a date could match. Otherwise the text
        // holds a numeric year-month-day form and a short month name with its day, both
        // lowercased, so part of either form can match.
        val dateText = if (item.lastSyncedAt > 0L) {
            SimpleDateFormat("yyyy-MM-dd MMM d", Locale.US).format(Date(item.lastSyncedAt)).lowercase(Locale.ROOT)
        } else {
            ""
        }
        val extensionText = item.extension.lowercase(Locale.ROOT)
        // The dotted form lets a bare term such as ".kt" match by substring, while extensionText
        // == term covers the undotted form.
        val extension = if (extensionText.isEmpty()) "" else ".$extensionText"
        // Directories answer to folder, dir or directory, and files to their category name by
        // substring, so type:vid matches VIDEO and type:dir matches folders.
        val typeText = if (item.isDirectory) "folder dir directory" else item.category.name.lowercase(Locale.ROOT)

        return terms.all { term ->
            when {
                term.startsWith("ext:") -> {
                    // Leading dots are dropped, so ext:.kt and ext:kt both require the extension
                    // to equal kt exactly; an ext: with nothing after it matches nothing.
                    val expected = term.removePrefix("ext:").trimStart('.')
                    expected.isNotEmpty() && extensionText == expected
                }
                term.startsWith("type:") -> {
                    val expected = term.removePrefix("type:")
                    expected.isNotEmpty() && typeText.contains(expected)
                }
                term.startsWith("in:") -> {
                    // Slashes are trimmed from both ends, so in:/docs/ looks for docs. The test is
                    // a substring test, so in:doc also matches items under docs.
                    val expected = term.removePrefix("in:").trim('/')
                    expected.isNotEmpty() && (item.parentPath.contains(expected, ignoreCase = true) || item.path.contains(expected, ignoreCase = true))
                }
                term.startsWith("date:") -> {
                    val expected = term.removePrefix("date:")
                    expected.isNotEmpty() && dateText.contains(expected)
                }
                else -> {
                    // A bare term matches if any attribute contains it. The name and paths are
                    // compared ignoring case, and the other texts are already lowercase like the
                    // term.
                    item.name.contains(term, ignoreCase = true) ||
                        item.path.contains(term, ignoreCase = true) ||
                        item.parentPath.contains(term, ignoreCase = true) ||
                        extension.contains(term) ||
                        extensionText == term ||
                        typeText.contains(term) ||
                        dateText.contains(term)
                }
            }
        }
    }

    const val DIRECT_GIT_BLOB_MAX_BYTES = 45L * 1024L * 1024L
    const val CONTENTS_API_THRESHOLD_BYTES = 5L * 1024L * 1024L
    const val CHUNK_SIZE_BYTES = 16L * 1024L * 1024L
    const val MAX_TEXT_PREVIEW_BYTES = 2L * 1024L * 1024L
    const val VAULT_PACK_SUFFIX = ".vaultpack"
    const val VAULT_CHUNKS_DIR = ".vault_chunks"
    const val FOLDER_KEEP_FILENAME = ".keep"

    fun mimeTypeFor(name: String): String = when (extensionOf(name)) {
        "txt", "md", "log", "cfg", "ini", "yml", "yaml", "toml" -> "text/plain"
        "json" -> "application/json"
        "xml" -> "application/xml"
        "html", "htm" -> "text/html"
        "css" -> "text/css"
        "kt", "java" -> "text/plain"
        "py", "sh" -> "text/plain"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "svg" -> "image/svg+xml"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "mp4" -> "video/mp4"
        "pdf" -> "application/pdf"
        "zip" -> "application/zip"
        "rar" -> "application/vnd.rar"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    /** Looks at the first 8 KiB: any NUL byte, or more than 15% control characters, means binary. */
    fun isLikelyBinary(bytes: ByteArray): Boolean {
        // An empty array counts as text, which also keeps the division below from using a zero
        // sample length.
        if (bytes.isEmpty()) return false
        val sampleLen = min(bytes.size, 8 * 1024)
        var suspicious = 0
        for (i in 0 until sampleLen) {
            val b = bytes[i].toInt() and 0xFF
            if (b == 0) return true
            // Tab, line feed and carriage return are allowed. Bytes of 0x7F and above are never
            // counted, so UTF-8 multibyte text does not raise the count.
            if (b < 0x20 && b != 0x09 && b != 0x0A && b != 0x0D) {
                suspicious++
            }
        }
        // With a full 8192-byte sample, 1229 suspicious bytes give about 0.15002 and mean binary,
        // while 1228 give 0.1499 and do not.
        return suspicious.toDouble() / sampleLen > 0.15
    }

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is read in 16 KiB blocks, so it never has to fit in memory, and use closes the
        // stream even if reading throws.
        FileInputStream(file).use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, because %02x prints a Byte as its
        // unsigned value; SHA-256 therefore yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Unlike the File overload, this reads the stream to its end but does not close it, so the
     * caller still owns it.
     */
    fun sha256Hex(stream: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hashes the file the way git hashes a blob object: a "blob <size>" header followed by the content. */
    fun gitBlobSha1Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The size in the header is taken from file.length() before reading, so the result is a
        // correct blob id only if the file does not change while it is hashed.
        val header = ("blob ${file.length()}" + "\u0000").toByteArray(StandardCharsets.UTF_8)
        digest.update(header)
        FileInputStream(file).use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Only the first length bytes are hashed, so a partly filled, reused buffer can be passed. The
     * length must lie within the array or update throws.
     */
    fun sha256Hex(bytes: ByteArray, length: Int = bytes.size): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(bytes, 0, length)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun gitBlobSha1Hex(bytes: ByteArray, length: Int = bytes.size): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The header uses length, not bytes.size, so it agrees with the bytes actually hashed. For
        // the five bytes of "hello" the header is "blob 5" followed by a NUL.
        val header = ("blob $length" + "\u0000").toByteArray(StandardCharsets.UTF_8)
        digest.update(header)
        digest.update(bytes, 0, length)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun formatBytes(bytes: Long): String {
        if (bytes < 0) return ""
        if (bytes < 1024) return "$bytes"
        // Each step divides by 1024, so 1536 bytes gives kb = 1.5 and takes the next branch.
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.US, "", mb)
        val gb = mb / 1024.0
        return String.format(Locale.US, "", gb)
    }

    fun formatSpeed(bytesPerSecond: Long): String {
        if (bytesPerSecond <= 0L) return ""
        return formatBytes(bytesPerSecond) + ""
    }

    fun sanitizeName(raw: String): String {
        // The trim happens first, so surrounding spaces do not count toward the 200-character cut.
        // Results such as ".." can still come out, and isValidVaultEntryName is the separate check
        // for those.
        return raw.trim()
            .replace("/", "_")
            .replace("\\", "_")
            .replace("\u0000", "")
            .take(200)
    }

    fun isValidVaultEntryName(name: String): Boolean {
        val trimmed = name.trim()
        // The checks run on the trimmed name, so " .. " is rejected like "..", while names that
        // only contain dots, such as "..a", pass.
        if (trimmed.isEmpty() || trimmed == "." || trimmed == "..") return false
        if (trimmed.contains("/") || trimmed.contains("\\") || trimmed.contains("\u0000")) return false
        return true
    }

    fun joinPath(parent: String, child: String): String {
        // Both sides lose outer slashes, so joining "/docs/" and "/a.txt" gives "docs/a.txt". An
        // empty parent, meaning the root, returns the child alone.
        val cleanParent = parent.trim('/')
        val cleanChild = child.trim('/')
        return if (cleanParent.isEmpty()) cleanChild else "$cleanParent/$cleanChild"
    }

    fun parentOf(path: String): String {
        val clean = path.trim('/')
        val idx = clean.lastIndexOf('/')
        // In "docs/notes/a.txt" the last slash is at 10, which gives "docs/notes". A top-level
        // path has no slash (index -1) and gets an empty parent, matching how joinPath treats the
        // root.
        return if (idx <= 0) "" else clean.substring(0, idx)
    }

    /** Lists up to [maxEntries] entries of a zip file; any failure yields an empty list. */
    fun inspectZipEntries(file: File, maxEntries: Int = 100): List<ArchiveEntryInfo> {
        // Entries read before a failure are also dropped, because the exception leaves
        // inspectZipStream before it returns its list.
        return runCatching {
            FileInputStream(file).use { stream -> inspectZipStream(stream, maxEntries) }
        }.getOrDefault(emptyList())
    }

    private fun inspectZipStream(stream: InputStream, maxEntries: Int): List<ArchiveEntryInfo> {
        val entries = mutableListOf<ArchiveEntryInfo>()
        ZipInputStream(stream).use { zip ->
            var entry = zip.nextEntry
            // Reading stops once maxEntries entries are collected, without walking the rest of the
            // archive. A maxEntries of zero or less still reads the first header but returns no
            // entries.
            while (entry != null && entries.size < maxEntries) {
                // compressedSize and size come from the entry header and are -1 when the zip
                // records them only after the entry data.
                entries += ArchiveEntryInfo(entry.name, entry.compressedSize, entry.size, entry.isDirectory)
                // closeEntry skips the rest of this entry's data, so nextEntry starts at the
                // following header.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return entries
    }
}
