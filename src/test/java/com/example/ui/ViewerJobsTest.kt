package com.example.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewerJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val h = AppHarness()
    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun tearDown() = h.close()

    private fun seen(text: String, desc: Boolean = false) =
        (if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, desc: Boolean = false) = compose.waitUntil(20_000) { seen(text, desc) }

    /** Connects to a repository holding [name], starts the app and taps the file in the Files tab. */
    private fun open(name: String, bytes: ByteArray, before: () -> Unit = {}) {
        h.connect()
        h.remoteRepo().commit("add $name", mapOf(name to bytes))
        runBlocking { h.repository.syncRepository() }
        before()
        scenario = h.launch()
        waitFor(name)
        compose.onAllNodesWithText(name).onFirst().performClick()
    }

    private fun openText(text: String = "hello viewer") {
        open("note.txt", text.toByteArray())
        waitFor(text)
    }

    private fun pressBack() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun opensText() = openText()

    @Test fun opensImage() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        open("pic.png", png.toByteArray())
        waitFor("pic.png", desc = true)
    }

    @Test fun opensZipEntries() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> listOf("a.txt", "docs/b.md").forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
        }
        open("pack.zip", zip.toByteArray())
        waitFor("docs/b.md")
    }

    @Test fun binaryIsOfferedToOtherApps() {
        open("blob.bin", ByteArray(64) { it.toByte() })
        waitFor("Open With…")
        compose.onNodeWithText("Open With…").performClick()
        val intent = shadowOf(h.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.example.fileprovider", intent.data.toString().substringBeforeLast("/vault_cache/"))
        assertEquals("application/octet-stream", intent.type)
    }

    @Test fun noCompatibleApp() {
        open("blob.bin", ByteArray(64) { it.toByte() })
        shadowOf(h.app).checkActivities(true)
        waitFor("Open With…")
        compose.onNodeWithText("Open With…").performClick()
        waitFor("No compatible app found to open this file.")
    }

    @Test fun errorThenRetryLoads() {
        open("note.txt", "back online".toByteArray()) { h.standIns.github.offline = true }
        waitFor("Retry")
        h.standIns.github.offline = false
        compose.onNodeWithText("Retry").performClick()
        waitFor("back online")
    }

    @Test fun findNextAndPrevious() {
        openText("alpha beta alpha gamma alpha")
        compose.onNode(hasSetTextAction()).performTextInput("alpha")
        waitFor("1/3")
        compose.onNodeWithContentDescription("Next match").performClick()
        waitFor("2/3")
        repeat(2) { compose.onNodeWithContentDescription("Previous match").performClick() }
        waitFor("3/3")
    }

    @Test fun editSaveAndCommit() {
        openText()
        compose.onNodeWithContentDescription("Edit file").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("edited text")
        compose.onNodeWithText("Save & Commit").performClick()
        compose.onAllNodesWithText("Save & Commit").onLast().performClick()
        compose.waitUntil(20_000) { h.remoteRepo().file("note.txt")?.decodeToString() == "edited text" }
    }

    @Test fun unsavedChangesAskKeepOrDiscard() {
        openText()
        compose.onNodeWithContentDescription("Edit file").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("draft")
        pressBack()
        compose.onNodeWithText("Keep Editing").performClick()
        assert(seen("draft"))
        pressBack()
        compose.onNodeWithText("Discard").performClick()
        compose.waitUntil(20_000) { !seen("Find in file…") && !seen("draft") && seen("Files") }
        assertEquals("hello viewer", h.remoteRepo().file("note.txt")?.decodeToString())
    }

    @Test fun editingFollowsThePolicyFlag() {
        open("note.txt", "hello viewer".toByteArray()) {
            h.standIns.database.write(APP_CONFIG_PATH, """{"features":{"textEditorEnabled":false}}""")
            runBlocking { h.repository.syncFirebasePolicy() }
        }
        waitFor("hello viewer")
        assert(!seen("Edit file", desc = true))
    }

    @Test fun savesToDevice() {
        Documents.dir = tmp.root
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val uri = Uri.parse("content://documents/saved.txt")
        openText()
        compose.onNodeWithContentDescription("Save to device").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("Download queued in Transfers")
        val task = runBlocking { h.container.database.vaultDao().observeTransfers().first().single() }
        val work = WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("transfer_${task.id}").get().last()
        WorkManagerTestInitHelper.getTestDriver(h.app)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(20_000) { Documents.file(uri).takeIf { it.exists() }?.readText() == "hello viewer" }
    }

    @Test fun backReturnsToFiles() {
        openText()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(20_000) { !seen("Find in file…") && seen("note.txt") }
    }
}
