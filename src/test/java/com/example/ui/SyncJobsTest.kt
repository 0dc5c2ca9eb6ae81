/*
 * Drives the Sync & Recovery tab under Robolectric with Compose tests: manual sync, folders
 * created while offline, restoring a deleted file, the commit timeline and the storage breakdown.
 * Each test prepares the remote repository through the AppHarness `h`, then opens the tab with
 * openTab. It polls the semantics tree with waitFor or until rather than asserting at once, and
 * checks effects through h.remoteRepo(). The harness is closed after every test.
 */
package com.example.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.AppHarness
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SyncJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    /**
     * Counts nodes instead of asserting on one, so zero matches gives false rather than a failure
     * and several matches still count as shown.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Satisfied only when every given text is on screen in the same pass; with no texts it is
     * satisfied at once.
     */
    private fun waitFor(vararg texts: String) = until { texts.all(::shown) }

    /** Waits with the main looper idled, so work that resumes on the main thread goes on. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Leaves the caller with the tab opened and its log heading composed, so later clicks find the
     * tab's controls.
     */
    private fun openTab() {
        h.launch()
        waitFor("Sync & Recovery")
        compose.onNodeWithText("Sync & Recovery").performClick()
        waitFor("Recent Activity Log")
    }

    @Test
    fun syncNowShowsTimeHeadStatusAndTheActivityLog() {
        h.connect()
        // The short head id is the first seven characters of the commit id that commit returns,
        // and the tab must show it both alone and inside the success message.
        val head = h.remoteRepo().commit("other client", mapOf("new.txt" to "n".toByteArray())).take(7)
        openTab()
        compose.onNodeWithTag("sync_now").performClick()
        waitFor(head, "Synced successfully", "Last Synced: Just now", "Synced successfully ($head)")
    }

    @Test
    fun pendingOperationsAreRetriedOrDismissed() {
        val files = FilesTab(compose, mapOf("a.txt" to "a"), h)
        // While the github offline flag is set, each folder created from the Files tab is expected
        // to wait as a pending operation instead of reaching the remote.
        h.standIns.github.offline = true
        listOf("one", "two").forEachIndexed { done, name ->
            files.tag("fab").performClick()
            files.tag("fab_create_folder").performClick()
            files.type("create_folder_input", name)
            files.tag("create_folder_confirm").performClick()
            // Waits for the pending count done + 1, that is 1 after "one" and 2 after "two", so
            // the second folder is only created once the first is queued.
            files.until { files.repo { pendingOps.first() }.size == done + 1 }
        }
        h.standIns.github.offline = false
        files.tap("Sync & Recovery")
        waitFor("CREATE_FOLDER: one", "CREATE_FOLDER: two")
        // Which entry is listed first is not assumed, so the next line waits until exactly one of
        // the two is still shown.
        compose.onAllNodesWithText("Dismiss")[0].performClick()
        until { shown("CREATE_FOLDER: one") != shown("CREATE_FOLDER: two") }
        val (kept, dropped) = if (shown("CREATE_FOLDER: one")) "one" to "two" else "two" to "one"
        compose.onNodeWithText("Retry All").performClick()
        // Retry All must push the kept folder, seen remotely as its .keep path, and then drop its
        // entry from the list.
        until { "$kept/.keep" in h.remoteRepo().paths() && !shown("CREATE_FOLDER: $kept") }
        // The dismissed operation must never be sent: no remote path lies under its folder.
        assertFalse(h.remoteRepo().paths().any { it.startsWith("$dropped/") })
    }

    @Test
    fun recentlyDeletedFilesAreRestored() {
        h.connect()
        h.remoteRepo().commit("add", mapOf("gone.txt" to "bye".toByteArray()))
        // Mapping the path to null removes it, so gone.txt survives only in history and should
        // appear among recently deleted files.
        h.remoteRepo().commit("remove", mapOf("gone.txt" to null))
        openTab()
        waitFor("gone.txt")
        compose.onNodeWithText("Restore").performClick()
        until { h.remoteRepo().file("gone.txt") != null }
        // The restored file must carry the content from before the deletion.
        assertEquals("bye", h.remoteRepo().file("gone.txt")!!.decodeToString())
    }

    @Test
    fun commitTimelineListsTheRepositoryHistory() {
        h.connect(empty = false)
        h.remoteRepo().commit("Second change", mapOf("b.txt" to "b".toByteArray()))
        openTab()
        waitFor("Second change", "Initial commit")
    }

    @Test
    fun storageBreakdownGroupsTheSyncedFilesByCategory() {
        h.connect()
        h.remoteRepo().commit("other client", mapOf("data.json" to "{}".toByteArray(), "pic.png" to ByteArray(300), "a.txt" to "a".toByteArray()))
        // Syncs before launch so the local records already hold all three files when the tab
        // groups them by category.
        runBlocking { h.repository.syncRepository() }
        openTab()
        waitFor("Code & Config", "Images & Media", "Documents & Text")
    }
}
