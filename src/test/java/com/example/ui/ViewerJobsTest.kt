/*
 * Tests the file viewer reached by tapping a file card in the Files tab on a phone-sized screen:
 * text, image and zip display, handing a binary to other apps, error and retry, find, edit and
 * commit, the unsaved-changes prompt, the policy flag that hides editing, saving to the device and
 * going back. open commits the file remotely, syncs, runs an optional hook and launches the app.
 * seen matches text or content description, so icon buttons count too. Saving goes through the
 * documents provider and WorkManager's test driver.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.AppHarness
import com.example.MainActivity
import com.example.data.repository.FirebasePolicyRepository.Companion.APP_CONFIG_PATH
import com.example.worker.TransferJobsTest.Documents
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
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
@Config(qualifiers = "w411dp-h891dp")
class ViewerJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val h = AppHarness()
    /**
     * Set by open; pressBack and the onActivity checks rely on open having run first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    init {
        // FileProvider keeps its roots in a static map; each test has its own data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After fun tearDown() = h.close()

    /**
     * Matches every node with the file's tag, so callers can test for presence and pick the first.
     */
    private fun card(name: String) = compose.onAllNodesWithTag("file_item_$name")

    /**
     * Only meaningful in tests that open note.txt: back in Files means the find field is gone and
     * the note.txt card is present.
     */
    private fun inFiles() = !seen("Find in file…") && card("note.txt").fetchSemanticsNodes().isNotEmpty()

    private fun seen(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(20_000) { seen(text) }

    /** Connects to a repository holding [name], starts the app and taps the file in the Files tab. */
    private fun open(name: String, bytes: ByteArray, before: () -> Unit = {}) {
        h.connect()
        h.remoteRepo().commit("add $name", mapOf(name to bytes))
        runBlocking { h.repository.syncRepository() }
        before()
        scenario = h.launch()
        compose.waitUntil(20_000) { card(name).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the card into view first, since the list may place it off screen.
        card(name).onFirst().performScrollTo().performClick()
    }

    private fun openText(text: String = "hello viewer") {
        open("note.txt", text.toByteArray())
        waitFor(text)
    }

    private fun pressBack() {
        // Lets pending recomposition finish before dispatching back, so the back handler sees the
        // latest edited text.
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    @Test fun opensText() = openText()

    @Test fun opensImage() {
        // Encodes a 4x4 bitmap as a real PNG at run time; the test then only waits for the file
        // name.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        open("pic.png", png.toByteArray())
        waitFor("pic.png")
    }

    @Test fun opensZipEntries() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> listOf("a.txt", "docs/b.md").forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
        }
        open("pack.zip", zip.toByteArray())
        waitFor("docs/b.md")
    }

    @Test fun binaryIsOfferedToOtherAppsOrSaysNoneCanOpenIt() {
        open("blob.bin", ByteArray(64) { it.toByte() })
        waitFor("Open With…")
        compose.onNodeWithText("Open With…").performClick()
        val intent = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Dropping the last segment leaves the FileProvider authority and the vault_cache path,
        // whatever the file is called.
        assertEquals("content://com.example.fileprovider/vault_cache", intent.data.toString().substringBeforeLast('/'))
        assertEquals("application/octet-stream", intent.type)
        // With activity checks on and no app registered for the intent, the second tap must end in
        // the no-app message.
        shadowOf(h.app).checkActivities(true)
        compose.onNodeWithText("Open With…").performClick()
        waitFor("No compatible app found to open this file.")
    }

    @Test fun errorThenRetryLoads() {
        // The hook runs after the sync, so the file is already listed but loading its content
        // fails until the flag is cleared.
        open("note.txt", "back online".toByteArray()) { h.standIns.github.offline = true }
        waitFor("Retry")
        h.standIns.github.offline = false
        compose.onNodeWithText("Retry").performClick()
        waitFor("back online")
    }

    @Test fun findNextAndPrevious() {
        openText("alpha beta alpha gamma alpha")
        compose.onNode(hasSetTextAction()).performTextInput("alpha")
        // The counter reads current/total; the text holds three matches of "alpha".
        waitFor("1/3")
        compose.onNodeWithContentDescription("Next match").performClick()
        waitFor("2/3")
        // From 2/3 two steps back reach 1/3 and then wrap to 3/3.
        repeat(2) { compose.onNodeWithContentDescription("Previous match").performClick() }
        waitFor("3/3")
    }

    @Test fun editSaveAndCommit() {
        openText()
        compose.onNodeWithContentDescription("Edit file").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("edited text")
        compose.onNodeWithText("Save & Commit").performClick()
        // The first tap opens a confirmation; the last of the now matching nodes is the dialog's
        // button.
        compose.onAllNodesWithText("Save & Commit").onLast().performClick()
        waitFor("Changes saved and committed")
        assertEquals("edited text", h.remoteRepo().file("note.txt")?.decodeToString())
    }

    @Test fun unsavedChangesAskKeepOrDiscard() {
        openText()
        compose.onNodeWithContentDescription("Edit file").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("draft")
        pressBack()
        compose.onNodeWithText("Keep Editing").performClick()
        assertTrue(seen("draft"))
        pressBack()
        compose.onNodeWithText("Discard").performClick()
        compose.waitUntil(20_000) { inFiles() }
        // Discarding must leave the remote file with its original text.
        assertEquals("hello viewer", h.remoteRepo().file("note.txt")?.decodeToString())
    }

    @Test fun editingFollowsThePolicyFlag() {
        open("note.txt", "hello viewer".toByteArray()) {
            // Written before launch and loaded by syncFirebasePolicy, so the viewer opens with the
            // editor already disabled.
            h.standIns.database.write(APP_CONFIG_PATH, """{"features":{"textEditorEnabled":false}}""")
            runBlocking { h.repository.syncFirebasePolicy() }
        }
        waitFor("hello viewer")
        assertFalse(seen("Edit file"))
    }

    @Test fun savesToDevice() {
        Documents.dir = tmp.root
        // Registered only here, since this is the only viewer test that writes a document.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val uri = Uri.parse("content://documents/saved.txt")
        openText()
        compose.onNodeWithContentDescription("Save to device").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            // Answers the create-document request with the chosen URI, as if the user had picked
            // it.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("Download queued in Transfers")
        // single() requires the download to be the only transfer recorded.
        val task = runBlocking { h.container.database.vaultDao().observeTransfers().first().single() }
        val work = WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("transfer_${task.id}").get().last()
        WorkManagerTestInitHelper.getTestDriver(h.app)!!.setAllConstraintsMet(work.id)
        // Idles on each poll so main-thread work can finish; the saved document must hold the
        // original text.
        compose.waitUntil(20_000) { compose.waitForIdle(); Documents.file(uri).run { exists() && readText() == "hello viewer" } }
    }

    @Test fun backReturnsToFiles() {
        openText()
        // Uses the on-screen Back button, unlike pressBack, which goes through the back
        // dispatcher.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(20_000) { inFiles() }
    }
}
