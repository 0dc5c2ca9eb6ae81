/*
 * Manages the app's on-disk files: a preview cache keyed by repository path and revision, a temp
 * area for transfers, and the move of a finished download from staging to a folder the user can
 * see. A download is written to a file from createDownloadStagingFile.
 * commitDownloadToTmhDestination then tries direct folder access, then a MediaStore Downloads
 * insert, then the private downloadsDir, and deletes the staged file once a route succeeds. Every
 * directory getter calls mkdirs on each read, so a deleted folder comes back on the next access.
 * Names go through sanitizeName and resolveUniqueFileName, and paths under owned folders are
 * checked by verifyInsideDir.
 */
package com.example.data.local

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import com.example.domain.model.FileTypeUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the Context; all state lives on disk, so two instances built on the same Context
 * share the same directories.
 */
class LocalCacheManager(private val context: Context) {

    /**
     * Each read rebuilds the File and calls mkdirs, so the folder exists again even right after a
     * clear method deleted it.
     */
    private val vaultCacheDir: File
        get() = File(context.cacheDir, "vault_cache").apply { mkdirs() }

    /**
     * Holds staging, upload and chunk files; pruneStaleTempFiles sweeps it by name prefix and age.
     */
    private val tempTransferDir: File
        get() = File(context.cacheDir, "vault_transfers").apply { mkdirs() }

    /**
     * Private app-storage downloads directory, also used as the last-resort fallback.
     */
    val downloadsDir: File
        get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "TMHMOD_downloads").apply { mkdirs() }

    /** Standard public path for TMH downloads: /storage/emulated/0/@TMHMOD/ */
    fun getPrimaryTmhModDir(): File {
        // If reading the shared storage root throws, the folder is placed under downloadsDir
        // instead, so the result is always a File but not always in public storage.
        return File(runCatching { Environment.getExternalStorageDirectory() }.getOrElse { downloadsDir }, TMH_FOLDER_NAME)
    }

    fun hasDirectTmhFolderAccess(): Boolean {
        // On R and later only all-files access counts. On Q, legacy storage mode and the write
        // permission are both required. Older versions need just the permission. A throwing check
        // counts as no access.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
            }
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                runCatching { Environment.isExternalStorageLegacy() }.getOrDefault(false) &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            }
            else -> ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    fun getDownloadStorageStatus(): DownloadStorageStatus {
        val directAccess = hasDirectTmhFolderAccess()
        // Without direct access on Q or later, the path reported is the one
        // commitViaMediaStoreDownloads writes to. Below Q, it is the private fallback folder.
        val effectivePath = when {
            directAccess -> PRIMARY_TMH_PATH
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> "/storage/emulated/0/Download/@TMHMOD/"
            else -> downloadsDir.absolutePath
        }
        // On Q without direct access the MediaStore route needs no picker, so the picker flow is
        // flagged only from R up.
        val needsSafPicker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !directAccess
        return DownloadStorageStatus(
            defaultTargetPath = PRIMARY_TMH_PATH,
            effectivePath = effectivePath,
            hasDirectExternalAccess = directAccess,
            needsAllFilesAccessGrant = needsSafPicker,
        )
    }

    // ── Cache file creation ──────────────────────────────────────

    fun createCacheFileForRepoPath(remotePath: String, sha: String): File {
        val safeName = FileTypeUtils.sanitizeName(remotePath.substringAfterLast('/'))
        // The 12 hex chars of the path digest keep files with the same name in different folders
        // apart. Example: two files named a.txt under x/ and y/ get different prefixes.
        val digest = remotePath.sha256Short()
        // Same path and sha always give the same name, so a repeat request finds the cached file.
        // An empty sha becomes "latest".
        val cacheName = "${digest}_${sha.take(12).ifEmpty { "latest" }}_$safeName"
        return File(vaultCacheDir, cacheName).also { verifyInsideDir(it, vaultCacheDir) }
    }

    fun createTempFile(prefix: String, suffix: String = ".tmp"): File {
        return File.createTempFile(prefix, suffix, tempTransferDir)
    }

    // ── Staging for downloads ────────────────────────────────────

    fun createDownloadStagingFile(fileName: String): File {
        // take(28) caps only the suffix. createTempFile inserts random digits after the "dl_part_"
        // prefix, so two downloads with the same name still get separate files.
        val safeName = FileTypeUtils.sanitizeName(fileName).ifEmpty { "download_${UUID.randomUUID()}" }.take(28)
        return File.createTempFile("dl_part_", "_$safeName.tmhpart", tempTransferDir)
    }

    fun createDownloadDestinationFile(fileName: String): File {
        val safeName = FileTypeUtils.sanitizeName(fileName).ifEmpty { "download_${UUID.randomUUID()}" }
        // Uniqueness is checked against downloadsDir only, which is also where the file is placed.
        val resolved = resolveUniqueFileName(safeName) { name -> File(downloadsDir, name).exists() }
        return File(downloadsDir, resolved).also { verifyInsideDir(it, downloadsDir) }
    }

    fun resolveUniqueFileName(desiredName: String, existsCheck: (String) -> Boolean): String {
        // If sanitizing leaves nothing, a timestamp name is used. That name is normally new, so
        // the loop below is rarely reached for it.
        val safeName = FileTypeUtils.sanitizeName(desiredName).ifEmpty { "file_${System.currentTimeMillis()}" }
        if (!existsCheck(safeName)) return safeName
        // An extension needs a dot that is neither the first nor the last character
        val dotIndex = safeName.lastIndexOf('.')
        // Examples: "report.pdf" splits into "report" and ".pdf"; ".bashrc" (dot at index 0) and
        // "notes." (trailing dot) have no extension and keep the whole name as base.
        val hasValidExt = dotIndex > 0 && dotIndex < safeName.length - 1
        val base = if (hasValidExt) safeName.substring(0, dotIndex) else safeName
        val ext = if (hasValidExt) safeName.substring(dotIndex) else ""
        // If "report.pdf" is taken, the loop tries "report (1).pdf", then "report (2).pdf", and so
        // on up to 9999.
        for (i in 1 until 10000) {
            val candidate = "$base ($i)$ext"
            if (!existsCheck(candidate)) return candidate
        }
        // Only reached after 9999 taken candidates. This name is returned without checking
        // existsCheck.
        return "${base}_${System.currentTimeMillis()}$ext"
    }

    /**
     * Move a staged download to the correct public TMH directory.
     *
     * Priority:
     * 1. Direct TMH folder access (MANAGE_EXTERNAL_STORAGE / Android 10 legacy) → /storage/emulated/0/@TMHMOD/
     * 2. MediaStore Downloads on Android 10+ → /storage/emulated/0/Download/@TMHMOD/
     * 3. App-specific fallback → android/data/<pkg>/files/TMHMOD_downloads/
     *    (only used when public paths are unavailable — never the default)
     */
    suspend fun commitDownloadToTmhDestination(stagedFile: File, originalFileName: String): CommittedDownload =
        withContext(Dispatchers.IO) {
            // The name is sanitized once here. Each route below then makes it unique in its own
            // target location.
            val safeName = FileTypeUtils.sanitizeName(originalFileName).ifEmpty { "download_${System.currentTimeMillis()}" }

            // 1. Direct path: preferred — writes to /storage/emulated/0/@TMHMOD/
            if (hasDirectTmhFolderAccess()) {
                val tmhDir = getPrimaryTmhModDir()
                // Creating the folder can fail without broad storage rights; in that case this
                // route is skipped and MediaStore is tried next.
                val dirReady = (tmhDir.exists() && tmhDir.isDirectory) || tmhDir.mkdirs()
                if (dirReady) {
                    // Any exception in this block becomes null, so a failed direct copy falls
                    // through to the next route without surfacing the error.
                    val committedDirect = runCatching {
                        val name = resolveUniqueFileName(safeName) { candidate ->
                            File(tmhDir, candidate).exists()
                        }
                        val destination = File(tmhDir, name)
                        try {
                            FileInputStream(stagedFile).use { input ->
                                FileOutputStream(destination).use { output ->
                                    input.copyTo(output, bufferSize = 65536)
                                    // Forces the bytes to disk before the scan is started and the
                                    // staged copy is deleted.
                                    output.fd.sync()
                                }
                            }
                        } catch (t: Throwable) {
                            // A partly written copy is removed, so the next route leaves no
                            // truncated file behind here.
                            destination.delete()
                            throw t
                        }
                        // Indexes the new file so gallery and file apps list it. The result
                        // callback is null because nothing waits on the scan.
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(destination.absolutePath),
                            arrayOf(FileTypeUtils.mimeTypeFor(name)),
                            null,
                        )
                        CommittedDownload(
                            displayPath = destination.absolutePath,
                            contentUri = null,
                            finalFileName = name,
                        )
                    }.getOrNull()
                    if (committedDirect != null) {
                        // The staged file is removed only after a route has returned a result, so
                        // a failed attempt still leaves it for the next route.
                        if (stagedFile.exists()) stagedFile.delete()
                        return@withContext committedDirect
                    }
                }
            }

            // 2. MediaStore Downloads (Android 10+, no storage permission needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A thrown error or a null result both drop through to the private fallback.
                val committedViaMediaStore = runCatching {
                    commitViaMediaStoreDownloads(stagedFile, safeName)
                }.getOrNull()
                if (committedViaMediaStore != null) {
                    if (stagedFile.exists()) stagedFile.delete()
                    return@withContext committedViaMediaStore
                }
            }

            // 3. App-specific fallback (last resort)
            val name = resolveUniqueFileName(safeName) { candidate -> File(downloadsDir, candidate).exists() }
            val destination = File(downloadsDir, name).also { verifyInsideDir(it, downloadsDir) }
            // Unlike the routes above, an I/O error here reaches the caller and the staged file is
            // kept; the partly written copy is removed.
            try {
                FileInputStream(stagedFile).use { input ->
                    FileOutputStream(destination).use { output ->
                        input.copyTo(output, bufferSize = 65536)
                    }
                }
            } catch (t: Throwable) {
                destination.delete()
                throw t
            }
            if (stagedFile.exists()) stagedFile.delete()
            CommittedDownload(
                displayPath = destination.absolutePath,
                contentUri = null,
                finalFileName = name,
            )
        }

    private fun commitViaMediaStoreDownloads(stagedFile: File, safeName: String): CommittedDownload? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val resolver = context.contentResolver
        // RELATIVE_PATH is matched as this exact string, trailing slash included, both in the
        // duplicate query and in the insert.
        val relativeDir = Environment.DIRECTORY_DOWNLOADS + "/$TMH_FOLDER_NAME/"
        // A name counts as taken only if a row with the same display name and relative path
        // exists. A null cursor counts as free.
        val desiredName = resolveUniqueFileName(safeName) { candidate ->
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
                arrayOf(candidate, relativeDir),
                null,
            )?.use { cursor -> cursor.count > 0 } ?: false
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, desiredName)
            put(MediaStore.MediaColumns.MIME_TYPE, FileTypeUtils.mimeTypeFor(desiredName))
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
            // A pending row stays hidden from other apps until IS_PENDING is cleared after the
            // copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert result means no entry was created, so null is returned and the caller
        // moves to the fallback.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { output ->
                FileInputStream(stagedFile).use { input ->
                    input.copyTo(output, bufferSize = 65536)
                }
            } ?: error("Unable to open MediaStore output stream")
            // Publishing after the copy means other apps never see a half-written file.
            val publishValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, publishValues, null, null)
            // The path is built from the known folder and name rather than read back from
            // MediaStore, and the URI is the real handle.
            return CommittedDownload(
                displayPath = "/storage/emulated/0/Download/@TMHMOD/$desiredName",
                contentUri = uri.toString(),
                finalFileName = desiredName,
            )
        } catch (t: Throwable) {
            // Removes the pending row so no empty entry is left behind. A failure to delete it is
            // ignored, and the original error is rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw t
        }
    }

    // ── File inspection & copy ───────────────────────────────────

    suspend fun inspectContentUriMeta(uri: Uri): ContentUriMeta = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // These defaults survive when the provider returns no row, a null name, or no SIZE column.
        var name = "upload_${System.currentTimeMillis()}"
        var size = -1L

        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)?.let { FileTypeUtils.sanitizeName(it) } ?: name
                    // A size of -1 means the provider gave no size; callers must not treat it as
                    // an exact byte count.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }

        ContentUriMeta(name, size)
    }

    suspend fun stageContentUriToTemp(uri: Uri): StagedLocalFile = withContext(Dispatchers.IO) {
        val meta = inspectContentUriMeta(uri)
        // The display name is cut to 30 chars so it fits as a temp file suffix.
        val tempFile = createTempFile("stage_", "_${meta.displayName.take(30)}")

        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output, bufferSize = 65536)
                }
            } ?: error("Unable to read selected file.")
        } catch (t: Throwable) {
            // pruneStaleTempFiles skips "stage_" files, so a failed staging removes its own.
            tempFile.delete()
            throw t
        }

        // The reported size is the staged file's length, not the provider's SIZE value, so it is
        // right even when meta.size is -1.
        StagedLocalFile(tempFile, meta.displayName, tempFile.length())
    }

    /**
     * The result is the number of bytes copied, as returned by copyTo.
     */
    suspend fun copyFileToContentUri(sourceFile: File, targetUri: Uri): Long = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        resolver.openOutputStream(targetUri)?.use { output ->
            FileInputStream(sourceFile).use { input ->
                input.copyTo(output, bufferSize = 65536)
            }
        } ?: error("Unable to write to destination file.")
    }

    // ── Cache stats & clearing ───────────────────────────────────

    suspend fun calculateCacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        dirSize(vaultCacheDir) + dirSize(tempTransferDir)
    }

    suspend fun calculateDownloadsSizeBytes(): Long = withContext(Dispatchers.IO) {
        val fallback = dirSize(downloadsDir)
        // The public folder is counted only when it is reachable, and is added to the private
        // folder's size.
        val direct = if (hasDirectTmhFolderAccess() && getPrimaryTmhModDir().exists()) {
            dirSize(getPrimaryTmhModDir())
        } else {
            0L
        }
        fallback + direct
    }

    suspend fun clearPreviewCache(): Boolean = withContext(Dispatchers.IO) {
        // Both folders are deleted and recreated. The Boolean tells whether both deletes succeeded:
        // the getters recreate a folder before mkdirs runs, so mkdirs itself returns false.
        val cacheCleared = vaultCacheDir.deleteRecursively()
        val transfersCleared = tempTransferDir.deleteRecursively()
        vaultCacheDir.mkdirs()
        tempTransferDir.mkdirs()
        cacheCleared && transfersCleared
    }

    suspend fun clearDownloads(): Boolean = withContext(Dispatchers.IO) {
        // Clears private app-storage fallback only — does NOT touch public TMH storage
        val cleared = downloadsDir.deleteRecursively()
        // Recreates the folder so later downloads can be written without an extra mkdirs.
        downloadsDir.mkdirs()
        cleared
    }

    suspend fun pruneStaleTempFiles(maxAgeMillis: Long = 86_400_000L) {
        withContext(Dispatchers.IO) {
            // With the default of 86,400,000 ms (24 hours), a file last changed 25 hours ago is
            // deleted and one from 23 hours ago is kept.
            val cutoff = System.currentTimeMillis() - maxAgeMillis
            // Only plain files whose names start with one of these prefixes are removed. Staging
            // files from createDownloadStagingFile match "dl_", while "stage_" files are left
            // alone.
            tempTransferDir.listFiles()?.forEach { file ->
                val isTmhTemp = file.name.startsWith("ul_") ||
                    file.name.startsWith("dl_") ||
                    file.name.startsWith("saf_dl_") ||
                    file.name.startsWith("chunk_") ||
                    file.name.startsWith("manifest_")
                if (file.isFile && isTmhTemp && file.lastModified() < cutoff) {
                    file.delete()
                }
            }
        }
    }

    suspend fun clearAllLocalStorage(): Boolean = withContext(Dispatchers.IO) {
        vaultCacheDir.deleteRecursively()
        tempTransferDir.deleteRecursively()
        downloadsDir.deleteRecursively()
    }

    // ── Helpers ──────────────────────────────────────────────────

    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        // Adds the length of every file at any depth. Folders add nothing themselves.
        return dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
    }

    private fun String.sha256Short(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(toByteArray())
        // Keeps the first 6 digest bytes as 12 lowercase hex chars; a byte of 10 becomes "0a".
        return bytes.take(6).joinToString("") { "%02x".format(it) }
    }

    private fun verifyInsideDir(file: File, base: File) {
        // Canonical paths resolve ".." parts and symbolic links before the comparison.
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        // The trailing separator stops a sibling such as "vault_cache2" from matching
        // "vault_cache", and also rejects the base folder itself.
        if (!filePath.startsWith("$basePath${File.separator}")) {
            throw IllegalArgumentException("Path traversal blocked.")
        }
    }

    companion object {
        const val TMH_FOLDER_NAME = "@TMHMOD"
        /**
         * This is the path reported to callers; the folder actually used comes from
         * getPrimaryTmhModDir.
         */
        const val PRIMARY_TMH_PATH = "/storage/emulated/0/@TMHMOD/"
    }
}
