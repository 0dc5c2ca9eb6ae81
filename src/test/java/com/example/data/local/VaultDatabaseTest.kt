package com.example.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultDatabaseTest {
    private val db = VaultDatabase.create(RuntimeEnvironment.getApplication())
    private val dao = db.vaultDao()

    @After
    fun close() = db.close()

    private fun file(path: String, parent: String, dir: Boolean = false) =
        CachedFileEntity(path, path.substringAfterLast('/'), parent, dir, 1, "sha", "TEXT", "txt", 1)

    private fun task(id: String, status: String) =
        TransferTaskEntity(id, "UPLOAD", "r/$id", id, "/tmp/$id", totalBytes = 10, status = status)

    @Test
    fun directoryListingByParentKeepsLocalStateOnRefresh() = runBlocking {
        dao.upsertFiles(listOf(file("docs", "", true), file("docs/b.txt", "docs"), file("docs/a", "docs", true), file("x.txt", "")))
        assertEquals(listOf("docs/a", "docs/b.txt"), dao.observeDirectory("docs").first().map { it.path })

        dao.setFavorite("docs/b.txt", true)
        dao.markFileOpened("docs/b.txt", 900)
        dao.updateLocalCachePath("docs/b.txt", "/c/b", 5)
        dao.replaceDirectoryContents("docs", listOf(file("docs/b.txt", "docs"), file("docs/c.txt", "docs")))
        val listed = dao.getDirectorySnapshot("docs").associateBy { it.path }
        assertEquals(setOf("docs/b.txt", "docs/c.txt"), listed.keys)
        with(listed.getValue("docs/b.txt")) { assertTrue(isFavorite); assertEquals("/c/b", localCachePath); assertEquals(900L, lastOpenedAt) }

        dao.deletePathRecursive("docs")
        assertEquals(listOf("x.txt"), dao.getAllFilesSnapshot().map { it.path })
    }

    @Test
    fun favouritesSetOneOrManyAndListed() = runBlocking {
        dao.upsertFiles(listOf(file("a", ""), file("b", ""), file("c", "")))
        dao.setFavoritesBulk(listOf("a", "b"), true)
        dao.setFavorite("a", false)
        assertEquals(listOf("b"), dao.observeFavorites().first().map { it.path })
    }

    @Test
    fun transfersByStatus() = runBlocking {
        listOf("q" to "QUEUED", "r" to "RUNNING", "f" to "FAILED", "c" to "COMPLETED", "x" to "CANCELLED")
            .forEach { (id, status) -> dao.upsertTransfer(task(id, status)) }
        // As declared: the "retryable" rows are the RUNNING and QUEUED ones, not FAILED.
        assertEquals(setOf("q", "r"), dao.getRetryableTransfers().map { it.id }.toSet())
        assertEquals(2, dao.observeActiveTransferCount().first())

        dao.updateTransferProgress("q", 4, 10, status = "VERIFYING", sha256Hex = "ab")
        dao.updateTransferProgress("q", 10, 10, status = "COMPLETED", error = null)
        with(dao.getTransferById("q")!!) { assertEquals("COMPLETED", status); assertEquals(10L, transferredBytes); assertEquals("ab", sha256Hex) }

        dao.clearFinishedTransfers()
        assertEquals(setOf("r", "x"), dao.observeTransfers().first().map { it.id }.toSet())
    }

    @Test
    fun pendingOpsSnapshotIsOldestFirst() = runBlocking {
        listOf("m" to 30L, "o" to 10L, "n" to 20L).forEach { (id, at) -> dao.upsertPendingOp(PendingOpEntity(id, "DELETE", "p/$id", createdAt = at)) }
        assertEquals(listOf("o", "n", "m"), dao.getPendingOpsSnapshot().map { it.id })
    }

    @Test
    fun flowQueryEmitsAgainAfterInsert() = runBlocking {
        val seen = Channel<List<CachedFileEntity>>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { dao.observeDirectory("docs").collect { seen.send(it) } }
        withTimeout(10_000) {
            assertEquals(emptyList<CachedFileEntity>(), seen.receive())
            dao.upsertFiles(listOf(file("docs/a.txt", "docs")))
            assertEquals(listOf("docs/a.txt"), seen.receive().map { it.path })
        }
        job.cancel()
    }
}
