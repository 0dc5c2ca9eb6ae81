package com.example.worker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.AppHarness
import com.example.data.local.TransferTaskEntity
import com.example.domain.model.VaultResult
import java.io.File
import java.security.MessageDigest
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {
    /** Documents the user picks or saves to: content://documents/<name> is the file <name> in [dir]. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length())) }
        /**
         * Opens the backing file in the requested mode, so both reading picked files and writing
         * saved ones work.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static, so provider instances and tests share it; it must be set before any document
             * URI is resolved.
             */
            lateinit var dir: File
            fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
        }
    }

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var h: AppHarness
    private val dao get() = h.container.database.vaultDao()

    @Before
    fun start() {
        Documents.dir = tmp.root
        // The provider is registered before the harness is created in the next line.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        h = AppHarness()
    }

    @After
    fun stop() = h.close()

    private fun doc(name: String, bytes: ByteArray): Uri = doc(name) { it.writeBytes(bytes) }

    /** A document of [size] random bytes (seeded by its name), written a MiB at a time. */
    private fun doc(name: String, size: Int): Uri = doc(name) { file ->
        val random = Random(name.hashCode().toLong())
        val piece = ByteArray(MIB)
        // Each pass refills the buffer and writes min(MIB, size - at) bytes: 3000 gives one write
        // of 3000, and 6 MiB gives six full writes.
        file.outputStream().use { out -> for (at in 0 until size step MIB) out.write(piece.also(random::nextBytes), 0, minOf(MIB, size - at)) }
    }

    private fun doc(name: String, write: (File) -> Unit): Uri = Uri.parse("content://documents/$name").also { write(Documents.file(it)) }

    private fun sha(vararg parts: ByteArray?) = MessageDigest.getInstance("SHA-256").run {
        // Hashes the parts as one stream in order, so chunks passed in sequence hash like the
        // whole file; a null part fails.
        parts.forEach { update(it!!) }
        digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha(uri: Uri) = sha(Documents.file(uri).readBytes())

    /**
     * Targets the docs folder; name, sha and overwrite are used only to replace an existing file.
     */
    private fun upload(uris: List<Uri>, name: String? = null, sha: String? = null, overwrite: Boolean = false) =
        runBlocking { h.repository.enqueueUploads(uris, "docs", name, sha, overwrite).let { (it as? VaultResult.Success)?.data ?: error("$it") } }

    private fun download(path: String, to: Uri? = null) = runBlocking {
        h.repository.enqueueDownload(dao.getFileByPath(path)!!.toDomain(), to).let { (it as? VaultResult.Success)?.data ?: error("$it") }
    }

    /**
     * last() takes the newest work entry under the task's unique name.
     */
    private fun work(taskId: String) = WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("transfer_$taskId").get().last()

    /**
     * Lets the task's job meet its network constraint and waits until it has finished or is
     * queued for another attempt.
     */
    private fun run(task: TransferTaskEntity): TransferTaskEntity {
        val before = work(task.id)
        WorkManagerTestInitHelper.getTestDriver(h.app)!!.setAllConstraintsMet(before.id)
        val deadline = System.currentTimeMillis() + 120_000
        // Keeps waiting while the job is unfinished and is either not ENQUEUED or ENQUEUED with an
        // unchanged attempt count. A job at 0 attempts that fails and is re-enqueued at 1 ends the
        // wait.
        while (WorkManager.getInstance(h.app).getWorkInfoById(before.id).get()!!.let { now ->
                !now.state.isFinished && (now.state != WorkInfo.State.ENQUEUED || now.runAttemptCount == before.runAttemptCount)
            }) {
            check(System.currentTimeMillis() < deadline) { "transfer ${task.remotePath} did not finish" }
            // Main-thread callbacks only run while the Robolectric main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return runBlocking { dao.getTransferById(task.id)!! }
    }

    @Test
    fun uploadsTakeTheRouteTheirSizeNeedsAndDownloadBackVerified() {
        h.connect()
        // 3000 bytes, 6 MiB and 46 MiB are meant to take three different upload routes.
        val small = doc("notes.txt", 3000)
        val medium = doc("photo.bin", 6 * MIB)
        val big = doc("video.bin", 46 * MIB)
        val requests = h.standIns.github.requests
        val sent = upload(listOf(small, medium, big)).zip(listOf(small, medium, big)) { task, source ->
            requests.clear()
            val done = run(task)
            assertEquals(task.remotePath, "COMPLETED", done.status)
            assertEquals(Documents.file(source).length(), done.totalBytes)
            assertEquals(sha(source), done.sha256Hex)
            requests.toList()
        }
        // The small file goes up in one PUT to the contents endpoint.
        assertTrue(sent[0].any { it.startsWith("PUT ") && it.endsWith("/contents/docs/notes.txt") })
        // The medium file uses git blobs and sends no PUT at all.
        assertTrue(sent[1].none { it.startsWith("PUT ") } && sent[1].any { it.endsWith("/git/blobs") })

        val repo = h.remoteRepo()
        assertEquals(sha(small), sha(repo.file("docs/notes.txt")))
        assertEquals(sha(medium), sha(repo.file("docs/photo.bin")))
        // The large file is not stored whole but as three chunks under .vault_chunks/ plus a
        // .vaultpack entry.
        assertNull(repo.file("docs/video.bin"))
        val parts = repo.paths().filter { it.startsWith(".vault_chunks/") }
        assertEquals(3, parts.size)
        assertTrue("docs/video.bin.vaultpack" in repo.paths())
        // The chunks hashed together in listed order must equal the original's hash.
        assertEquals(sha(big), sha(*parts.map { repo.file(it) }.toTypedArray()))

        // Downloads: to the app's folder, or to the document the user chose.
        val chosen = doc("saved.bin", ByteArray(0))
        for ((path, source, to) in listOf(Triple("docs/notes.txt", small, null), Triple("docs/photo.bin", medium, chosen), Triple("docs/video.bin", big, null))) {
            val done = run(download(path, to))
            assertEquals(path, "COMPLETED", done.status)
            assertEquals(sha(source), done.sha256Hex)
            // The app's folder is reached through MediaStore here; either way the row names the saved document.
            assertEquals((to ?: done.destinationUri).toString(), done.destinationUri)
            val saved = h.app.contentResolver.openInputStream(Uri.parse(done.destinationUri))!!.use { it.readBytes() }
            assertEquals(path, sha(source), sha(saved))
        }
    }

    @Test
    fun replaceNeedsTheCurrentShaAndAStaleOneIsAConflict() {
        h.connect()
        // Creates docs/notes.txt with "one".
        run(upload(listOf(doc("notes.txt", "one".toByteArray()))).single())
        val item = runBlocking { dao.getFileByPath("docs/notes.txt")!! }
        // Uploads new.txt under the existing name with its current sha and overwrite set,
        // replacing the content with "two".
        val replaced = run(upload(listOf(doc("new.txt", "two".toByteArray())), item.name, item.sha, overwrite = true).single())
        assertEquals("COMPLETED", replaced.status)
        assertEquals("two", h.remoteRepo().file("docs/notes.txt")!!.decodeToString())

        // Another client changes the file; the app still holds the sha it wrote.
        h.remoteRepo().commit("Edited elsewhere", mapOf("docs/notes.txt" to "three".toByteArray()))
        // Read without a sync, so the local row still holds the sha from the app's own write, not
        // the remote's.
        val stale = runBlocking { dao.getFileByPath("docs/notes.txt")!!.sha }
        val refused = run(upload(listOf(doc("newer.txt", "four".toByteArray())), item.name, stale, overwrite = true).single())
        assertEquals("FAILED", refused.status)
        // The failure message is passed as the assertion message, so it is shown if the check
        // fails.
        assertTrue(refused.errorMessage!!, refused.errorMessage!!.contains("conflict"))
        assertEquals("three", h.remoteRepo().file("docs/notes.txt")!!.decodeToString())
    }

    @Test
    fun aDroppedTransferIsQueuedAgainAndRetriedAndACancelledOneNeverRuns() {
        h.connect(empty = false)
        // The network drops: the job is queued again with the reason, for WorkManager's back-off.
        h.standIns.github.offline = true
        val task = upload(listOf(doc("cut.txt", "cut".toByteArray()))).single()
        val queued = run(task)
        // run returns once the attempt is re-enqueued, leaving the task row QUEUED.
        assertEquals("QUEUED", queued.status)
        assertTrue(queued.errorMessage!!, queued.errorMessage!!.contains("network", ignoreCase = true))
        assertEquals(WorkInfo.State.ENQUEUED, work(task.id).state)
        h.standIns.github.offline = false
        // Retrying puts the same task back to work; run then drives it to completion.
        assertTrue(runBlocking { h.repository.retryTransfer(task.id) } is VaultResult.Success)
        assertEquals("COMPLETED", run(task).status)
        assertEquals("cut", h.remoteRepo().file("docs/cut.txt")!!.decodeToString())

        val cancelled = upload(listOf(doc("later.txt", "later".toByteArray()))).single()
        // Cancelled before the job's constraints are ever met.
        runBlocking { h.repository.cancelTransfer(cancelled.id) }
        // Even with its network constraint met, the job stays cancelled and sends nothing.
        assertEquals("CANCELLED", run(cancelled).status)
        assertEquals(WorkInfo.State.CANCELLED, work(cancelled.id).state)
        // Cancelling must also release the bytes this upload had reserved against the quota.
        assertEquals(0L, runBlocking { h.repository.currentQuotaSnapshot().reservedPendingBytes })
        assertFalse("docs/later.txt" in h.remoteRepo().paths())
    }

    private companion object {
        const val MIB = 1024 * 1024
    }
}
