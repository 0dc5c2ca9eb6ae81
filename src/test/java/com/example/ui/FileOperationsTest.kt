/*
 * Drives the Files tab through Compose test actions and checks what each file operation leaves in
 * the remote repository: create, rename, move, copy, delete, upload, replace, download, file info
 * and version history. Every test starts from the same four remote files seeded by the lazy f. It
 * acts through tagged nodes, card menus and document pickers, then polls with f.until, because the
 * operations finish asynchronously. JUnit builds a new instance for each test, so each test gets a
 * fresh f, which the @After method closes.
 */
package com.example.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.data.repository.FirebasePolicyRepository.Companion.APP_CONFIG_PATH
import com.example.domain.model.VaultResult
import com.example.worker.TransferJobsTest.Documents
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 11: each file operation from the Dashboard, checked in the stand-in's repository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class FileOperationsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so it is built inside the running test after the compose rule is set up. The seed has
     * a nested file, two root files and other/.keep, which makes other a folder with no visible
     * files.
     */
    private val f by lazy { FilesTab(compose, mapOf("docs/a.txt" to "alpha", "b.md" to "bb", "c.txt" to "c", "other/.keep" to "")) }

    @After fun close() = f.close()

    /**
     * A missing path yields null, so a comparison with the expected text stays false while the
     * test is still waiting.
     */
    private fun remote(path: String) = f.remote.file(path)?.decodeToString()
    private fun confirm(tag: String) = f.tag(tag).performClick()
    private fun fab(action: String) = f.tag("fab").performClick().also { f.tag(action).performClick() }
    /**
     * Only completed transfers count, so a job that is still running can't make a size check pass
     * early.
     */
    private fun transfers() = f.repo { transfers.first() }.filter { it.status == "COMPLETED" }

    @Test fun createAFolderAndATextFileAndRefuseBadNames() {
        fab("fab_create_folder")
        // The empty name, the parent reference and a name with a slash must each leave the confirm
        // button disabled.
        listOf("", "..", "a/b").forEach { f.type("create_folder_input", it); f.tag("create_folder_confirm").assertIsNotEnabled() }
        f.type("create_folder_input", "notes")
        confirm("create_folder_confirm")
        f.until { "notes" in f.cards() }
        fab("fab_create_file")
        f.type("create_file_name_input", "hi.txt")
        f.type("create_file_content_input", "hello")
        confirm("create_file_confirm")
        f.until { remote("hi.txt") == "hello" }
        // On the remote side, the new folder exists only as its notes/.keep entry.
        assertEquals(listOf("b.md", "c.txt", "docs/a.txt", "hi.txt", "notes/.keep", "other/.keep"), f.remote.paths())
    }

    @Test fun renameAFileAndAFolder() {
        f.menu("b.md", "Rename")
        f.type("rename_input", "e.md")
        confirm("rename_confirm")
        f.until { "e.md" in f.cards() }
        f.menu("docs", "Rename")
        f.type("rename_input", "papers")
        confirm("rename_confirm")
        // Renaming the folder carries its file with it: docs/a.txt becomes papers/a.txt, and the
        // earlier rename to e.md is kept.
        f.until { f.remote.paths() == listOf("c.txt", "e.md", "other/.keep", "papers/a.txt") }
    }

    @Test fun moveAndCopyThroughTheClipboardAndCancel() {
        f.menu("b.md", "Move")
        f.card("other").performClick()
        f.tap("Move Here")
        f.shows("Move Here", false)
        f.tag("breadcrumb_root").performClick()
        // Selecting a folder and a file together copies the folder with its contents, which gives
        // other/docs/a.txt.
        f.select("docs", "c.txt")
        f.icon("Copy selected")
        f.card("other").performClick()
        f.tap("Paste Here")
        f.shows("Paste Here", false)
        // The move took b.md out of the root, while the copy left c.txt and docs/a.txt in place.
        assertEquals(listOf("c.txt", "docs/a.txt", "other/.keep", "other/b.md", "other/c.txt", "other/docs/a.txt"), f.remote.paths())
        f.menu("other/c.txt", "Copy")
        f.shows("Copying 1 item(s)")
        // Cancel on the progress banner of a second copy must remove the banner.
        f.tap("Cancel")
        f.shows("Copying 1 item(s)", false)
    }

    @Test fun deleteAFileAFolderAndASelection() {
        f.menu("b.md", "Delete")
        confirm("delete_confirm_button")
        f.showsCards("docs", "other", "c.txt")
        f.menu("docs", "Delete")
        confirm("delete_confirm_button")
        f.showsCards("other", "c.txt")
        // Deleting the folder docs also removed docs/a.txt.
        assertEquals(listOf("c.txt", "other/.keep"), f.remote.paths())
        f.select("c.txt", "other")
        f.icon("Delete selected")
        confirm("delete_confirm_button")
        // Deleting the last file and the folder other together empties the repository, including
        // its .keep file.
        f.until { f.remote.paths().isEmpty() }
    }

    @Test fun uploadOneAndSeveralAndReplaceAFile() {
        fab("fab_single_upload")
        f.pick(f.doc("one.txt", "1".toByteArray()))
        // 6 shl 20 = 6,291,456 bytes, each the low byte of its index, so a reordered or truncated
        // upload fails contentEquals.
        val big = ByteArray(6 shl 20) { it.toByte() }
        f.until { remote("one.txt") == "1" }
        fab("fab_multi_upload")
        f.pick(f.doc("two.txt", "2".toByteArray()), f.doc("big.bin", big))
        f.until { remote("two.txt") == "2" && f.remote.file("big.bin").contentEquals(big) }
        f.menu("one.txt", "Replace File")
        f.pick(f.doc("new.txt", "new".toByteArray()))
        f.until { remote("one.txt") == "new" }
        val history = (f.repo { getCommitHistory("one.txt") } as VaultResult.Success).data
        // History is newest first here, so the last commit's sha still reads the first upload,
        // "1".
        assertEquals("1", f.remote.file("one.txt", history.last().sha)?.decodeToString())
    }

    @Test fun downloadToTheAppFolderSaveToDeviceAndBulk() {
        f.menu("b.md", "Download to @SAMPLEAPP")
        f.until { transfers().size == 1 }
        val saved = transfers().single().destinationUri!!.let { f.h.app.contentResolver.openInputStream(android.net.Uri.parse(it))!!.readBytes() }
        assertEquals("bb", saved.decodeToString())
        val chosen = f.doc("chosen.md", ByteArray(0))
        f.menu("b.md", "Save to Device (SAF)")
        f.pick(chosen)
        f.until { Documents.file(chosen).readText() == "bb" }
        f.select("b.md", "c.txt")
        f.icon("Download selected")
        // One download, one device save and two bulk downloads make four completed transfers.
        f.until { transfers().size == 4 }
        // A refused download is a restriction, not shown as the suspension's alert.
        f.h.standIns.database.write(APP_CONFIG_PATH, """{"features":{"downloadsEnabled":false}}""")
        // The policy is synced so that the disabled flag applies before the next download attempt.
        f.repo { syncFirebasePolicy() }
        f.menu("b.md", "Download to @SAMPLEAPP")
        f.shows("Action Restricted")
        assertEquals(0, f.count(hasText("SYSTEM ALERT")))
    }

    @Test fun fileInfoWithSha256AndVersionHistoryRestore() {
        // The new commit makes v2 current and leaves bb in the file's history.
        f.remote.commit("v2", mapOf("b.md" to "v2".toByteArray()))
        f.repo { syncRepository() }
        f.menu("b.md", "File Info")
        f.tap("Verify SHA-256")
        val sha = MessageDigest.getInstance("SHA-256").digest("v2".toByteArray()).joinToString("") { "%02x".format(it) }
        // The dialog shows the 64-digit hex digest shortened to its first 16 digits, an ellipsis
        // and its last 8.
        f.shows(sha.take(16) + "…" + sha.takeLast(8))
        f.tap("Done")
        f.menu("b.md", "Version History")
        // Two Restore buttons mean two versions are listed, and index 1 is the older one, so
        // restoring it brings back bb.
        f.until { f.count(hasText("Restore")) == 2 }
        compose.onAllNodesWithText("Restore")[1].performClick()
        f.until { remote("b.md") == "bb" }
    }
}
