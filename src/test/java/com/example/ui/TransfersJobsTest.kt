/*
 * Tests the Transfers tab: status filters, retrying one or all failed transfers, cancelling,
 * clearing finished ones, sharing and opening a finished download, and the download-folder banner.
 * Uploads are enqueued through the repository from documents served by TransferJobsTest.Documents
 * over a temporary folder. run marks one job's constraints as met through WorkManager's test
 * driver and waits for the status stored in the DAO. A failed upload is made by committing the
 * same path remotely first. UI checks poll the semantics tree through shown.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.AppHarness
import com.example.data.local.TransferTaskEntity
import com.example.domain.model.VaultResult
import com.example.worker.TransferJobsTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TransfersJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()
    /**
     * A getter, so the DAO is fetched from the harness's database on each use.
     */
    private val dao get() = h.container.database.vaultDao()

    @get:Rule val tmp = TemporaryFolder()

    @Before fun documents() {
        // The provider's folder is static, so it is pointed at this test's temporary folder before
        // any document URI is read.
        TransferJobsTest.Documents.dir = tmp.root
        Robolectric.setupContentProvider(TransferJobsTest.Documents::class.java, "documents")
    }

    @After fun tearDown() = h.close()

    /**
     * Unwraps a Success or fails the test with the result's text.
     */
    private fun <T> ok(r: VaultResult<T>): T = (r as? VaultResult.Success)?.data ?: error("$r")

    private fun upload(name: String): TransferTaskEntity {
        // Every upload carries "mine", so a completed upload is recognised at the remote by that
        // content.
        val uri = Uri.parse("content://documents/$name").also { TransferJobsTest.Documents.file(it).writeText("mine") }
        // Enqueues into the repository root ("" as folder); single() requires exactly one task
        // back.
        return ok(runBlocking { h.repository.enqueueUploads(listOf(uri), "") }).single()
    }

    /** Lets the task's job meet its network constraint and waits for the status it ends in. */
    private fun run(id: String, until: String) {
        // Each task's work is unique under "transfer_<id>"; this picks the first entry not yet
        // finished, or null while none is scheduled.
        val waiting = { WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("transfer_$id").get().firstOrNull { !it.state.isFinished } }
        compose.waitUntil(10_000) { waiting() != null }
        // Only this work item's constraints are met, so other queued transfers keep waiting.
        WorkManagerTestInitHelper.getTestDriver(h.app)!!.setAllConstraintsMet(waiting()!!.id)
        compose.waitUntil(20_000) { status(id) == until }
    }

    /**
     * Fails with a null-pointer error if the task row has been removed.
     */
    private fun status(id: String) = runBlocking { dao.getTransferById(id)!!.status }

    /** An upload refused because another client already wrote the same path. */
    private fun failedUpload(name: String) = upload(name).also { run(it.id, "FAILED") }

    /**
     * Returns the ActivityScenario from launch so tests can inspect the activities it started.
     */
    private fun openTab() = h.launch().also {
        compose.waitUntil(10_000) { shown("Transfers") }
        compose.onNodeWithText("Transfers").performClick()
        compose.waitUntil(10_000) { shown("All") }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listShowsTransfersFilteredByStatus() {
        h.connect()
        h.remoteRepo().commit("other client", mapOf("taken.txt" to "theirs".toByteArray()))
        run(upload("done.txt").id, "COMPLETED")
        failedUpload("taken.txt")
        openTab()
        compose.waitUntil(10_000) { shown("done.txt") && shown("taken.txt") && shown("FAILED") }
        compose.onNodeWithText("Failed").performClick()
        // The Failed filter must hide the completed transfer and keep the failed one.
        compose.waitUntil(10_000) { !shown("done.txt") && shown("taken.txt") }
        compose.onNodeWithText("Completed").performClick()
        compose.waitUntil(10_000) { shown("done.txt") && !shown("taken.txt") }
    }

    @Test
    fun retryOneRetryAllCancelAndClearFinished() {
        h.connect()
        h.remoteRepo().commit("other client", mapOf("a.txt" to "theirs".toByteArray(), "b.txt" to "theirs".toByteArray()))
        // Both uploads collide with the files committed above and end FAILED; later.txt is only
        // queued and never run.
        val failed = listOf(failedUpload("a.txt"), failedUpload("b.txt"))
        val queued = upload("later.txt")
        // Removes the colliding files at the remote so retried uploads can now succeed.
        h.remoteRepo().commit("other client", mapOf("a.txt" to null, "b.txt" to null))
        openTab()
        // Exactly two retry buttons, one for each failed transfer; the queued one has none.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Retry transfer").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("Retry transfer")[0].performClick()
        // Which failed row is listed first is not assumed, so the retried one is found by its
        // QUEUED status.
        compose.waitUntil(10_000) { failed.count { status(it.id) == "QUEUED" } == 1 }
        val first = failed.single { status(it.id) == "QUEUED" }
        run(first.id, "COMPLETED")
        assertEquals("mine", h.remoteRepo().file(first.fileName)!!.decodeToString())

        compose.onNodeWithText("Retry Failed").performClick()
        // Retry Failed re-queues the remaining failed upload, which is then run to completion.
        run((failed - first).single().id, "COMPLETED")
        assertEquals(listOf("mine", "mine"), listOf("a.txt", "b.txt").map { h.remoteRepo().file(it)!!.decodeToString() })

        // Only later.txt is still unfinished here, and onNodeWithContentDescription needs exactly
        // one matching node.
        compose.onNodeWithContentDescription("Cancel transfer").performClick()
        compose.waitUntil(10_000) { status(queued.id) == "CANCELLED" }
        assertFalse("later.txt" in h.remoteRepo().paths())

        compose.onNodeWithText("Clear Done").performClick()
        // After clearing, the list holds only the cancelled later.txt transfer; both completed
        // uploads are gone.
        compose.waitUntil(10_000) { runBlocking { h.repository.transfers.first() }.map { it.id } == listOf(queued.id) }
    }

    @Test
    fun shareAndOpenAFinishedDownload() {
        h.connect(empty = false)
        // README.md exists because the repository was connected non-empty.
        val readme = runBlocking { dao.getFileByPath("README.md")!!.toDomain() }
        run(ok(runBlocking { h.repository.enqueueDownload(readme) }).id, "COMPLETED")
        val scenario = openTab()
        for ((label, action) in listOf("Share" to Intent.ACTION_SEND, "Open" to Intent.ACTION_VIEW)) {
            compose.onNodeWithText(label).performClick()
            scenario.onActivity { activity ->
                val inner = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(action, inner.action)
                // Open passes the file as the intent's data, Share as EXTRA_STREAM.
                val uri = inner.data ?: inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
                assertEquals("content", uri.scheme)
                // The receiving app needs the read grant to open the content URI.
                assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, inner.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    @Test
    fun downloadFolderBannerAsksForAccessOrUsesTheFallbackFolder() {
        h.connect()
        val status = h.repository.downloadStorageStatus
        // Precondition for the banner: the harness reports that all-files access is still needed.
        assertTrue(status.needsAllFilesAccessGrant)
        val scenario = openTab()
        compose.onNodeWithText(status.effectivePath).assertExists()
        compose.onNodeWithText("Allow").performClick()
        // Allow must open the system screen for granting all-files access.
        scenario.onActivity { assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(it).nextStartedActivity.action) }
        compose.onNodeWithText("Use @ExampleSupport").performClick()
        // After choosing the fallback folder, the banner's path text is no longer shown.
        compose.waitUntil(5_000) { !shown(status.effectivePath) }
    }
}
