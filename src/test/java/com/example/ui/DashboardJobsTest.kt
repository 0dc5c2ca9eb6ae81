package com.example.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.TestTag
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.AppHarness
import com.example.data.repository.VaultRepository
import com.example.domain.model.SortOption
import com.example.domain.model.ViewMode
import com.example.worker.TransferJobsTest.Documents
import com.example.worker.TransferWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Files tab through MainActivity against the stand-ins, and the steps the Files tests share. */
class FilesTab(private val ui: ComposeTestRule, files: Map<String, String>, val h: AppHarness = AppHarness()) {
    val remote get() = h.remoteRepo()
    val scenario by lazy { h.launch() }

    init {
        h.connect()
        remote.commit("seed", files.mapValues { it.value.toByteArray() })
        repo {
            syncRepository()
            // Saved settings outlive a test under Robolectric: start each from the defaults.
            setViewMode(ViewMode.LIST)
            setSortOption(SortOption.NAME_ASC)
        }
        Documents.dir = h.app.cacheDir
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        scenario
        until { cards().isNotEmpty() }
    }

    fun <T> repo(read: suspend VaultRepository.() -> T) = runBlocking { h.repository.read() }
    fun count(matcher: SemanticsMatcher) = ui.onAllNodes(matcher).fetchSemanticsNodes().size
    fun card(path: String) = ui.onNodeWithTag("file_item_$path")
    fun inCard(path: String, matcher: SemanticsMatcher) = ui.onNode(matcher and hasAnyAncestor(hasTestTag("file_item_$path")))
    fun tag(tag: String) = ui.onNodeWithTag(tag)
    fun tap(text: String) = ui.onNodeWithText(text).performClick()
    fun icon(description: String) = ui.onNodeWithContentDescription(description).performClick()
    fun type(tag: String, text: String) = tag(tag).performTextReplacement(text)
    fun select(vararg paths: String) = paths.forEach { until { it in cards() }; card(it).performTouchInput { longClick() } }

    fun menu(path: String, entry: String) {
        until { path in cards() }
        inCard(path, hasContentDescription("More actions")).performClick()
        tap(entry)
    }

    /** Paths of the cards shown, in order. */
    fun cards() = ui.onAllNodes(SemanticsMatcher("card") { it.config.getOrNull(TestTag).orEmpty().startsWith("file_item_") })
        .fetchSemanticsNodes().map { it.config[TestTag].removePrefix("file_item_") }

    fun showsCards(vararg paths: String) = until { cards() == paths.toList() }
    fun shows(text: String, present: Boolean = true) = until { (count(hasText(text)) > 0) == present }

    /** Waits for [done], letting queued transfers meet their network constraint and the main looper run. */
    fun until(done: () -> Boolean) = ui.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        WorkManager.getInstance(h.app).getWorkInfosByTag(TransferWorker::class.java.name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { WorkManagerTestInitHelper.getTestDriver(h.app)!!.setAllConstraintsMet(it.id) }
        done()
    }

    /** Answers the document picker the screen started with [uris]. */
    fun pick(vararg uris: Uri) = scenario.onActivity { activity ->
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, data)
    }

    fun doc(name: String, bytes: ByteArray): Uri = Uri.parse("content://documents/$name").also { Documents.file(it).writeBytes(bytes) }

    fun close() {
        scenario.close()
        h.close()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class DashboardJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var f: FilesTab

    private fun start(vararg files: Pair<String, String>) {
        f = FilesTab(compose, mapOf("docs/a.txt" to "alpha", "docs/pic.png" to "png", "b.md" to "bb", *files))
    }

    @After fun close() = f.close()

    @Test fun browseIntoAFolderAndBack() {
        start()
        f.card("docs").performClick()
        f.showsCards("docs/a.txt", "docs/pic.png")
        f.tag("breadcrumb_root").performClick()
        f.showsCards("docs", "b.md")
        f.card("docs").performClick()
        f.showsCards("docs/a.txt", "docs/pic.png")
        f.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        f.showsCards("docs", "b.md")
    }

    @Test fun syncNowAndPullToRefreshShowAnotherClientsFiles() {
        start()
        f.remote.commit("other client", mapOf("new.txt" to "n".toByteArray()))
        f.tag("sync_now_button").performClick()
        f.showsCards("docs", "b.md", "new.txt")
        f.shows("Synced successfully")
        f.remote.commit("other client", mapOf("pulled.txt" to "p".toByteArray()))
        f.card("b.md").performTouchInput { swipeDown(top, top + 600f) }
        f.showsCards("docs", "b.md", "new.txt", "pulled.txt")
    }

    @Test fun searchByNameExtAndInAndFilterChips() {
        start()
        f.type("search_files_input", "pic")
        f.showsCards("docs/pic.png")
        f.type("search_files_input", "ext:md")
        f.showsCards("b.md")
        f.type("search_files_input", "in:docs")
        f.showsCards("docs", "docs/a.txt", "docs/pic.png")
        f.icon("Clear search")
        f.tap("Folders")
        f.showsCards("docs")
        compose.onNodeWithText("Text").performScrollTo().performClick()
        f.showsCards("b.md")
    }

    // Text is measured for real only in native graphics, which the grid name check needs.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun sortAndViewModeAreKeptAfterRecreate() {
        start("big.txt" to "x".repeat(500))
        f.tag("toggle_view_mode_button").performClick()
        f.until { f.repo { viewMode.first() } == ViewMode.GRID }
        f.icon("Sort files")
        f.tap(SortOption.SIZE_DESC.label)
        f.showsCards("docs", "big.txt", "b.md")
        f.scenario.recreate()
        f.showsCards("docs", "big.txt", "b.md")
        assertEquals(SortOption.SIZE_DESC, f.repo { sortOption.first() })
        val tops = listOf("docs", "big.txt").map { f.card(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops[0], tops[1])
        val nameLayout = mutableListOf<TextLayoutResult>()
        compose.onNode(hasText("big.txt") and hasAnyAncestor(hasTestTag("file_item_big.txt")), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(nameLayout) }
        assertFalse(nameLayout.single().hasVisualOverflow)
        f.card("b.md").performTouchInput { longClick(center) }
        f.shows("1 selected")
    }

    @Test fun selectAllAndClear() {
        start()
        f.select("b.md")
        f.shows("1 selected")
        f.icon("Select all")
        f.shows("2 selected")
        f.icon("Clear selection")
        f.shows("2 selected", false)
    }

    @Test fun favouriteOneAndSeveralAndSeeThemUnderFavourites() {
        start("c.txt" to "c")
        f.inCard("b.md", hasTestTag("favorite_toggle")).performClick()
        f.until { f.repo { favorites.first() }.map { it.path } == listOf("b.md") }
        f.select("docs", "c.txt")
        f.icon("Pin selected")
        f.until { f.repo { favorites.first() }.size == 3 }
        f.tap("Favorites")
        f.showsCards("docs", "b.md", "c.txt")
    }

    @Test fun overviewQuickFoldersRecentAndOpenedFilesAndStorage() {
        start()
        val stats = f.repo { storageStats.first() }
        f.tag("overview_files").assertTextContains("${stats.totalFiles}", substring = true)
        f.tag("overview_folders").assertTextContains("${stats.totalFolders}", substring = true)
        f.until { f.count(hasTestTag("recent_file")) == 3 }
        f.repo { markFileOpened("b.md") }
        f.until { f.count(hasTestTag("recent_file") and hasAnyAncestor(hasTestTag("opened_files"))) == 1 }
        compose.onNode(hasTestTag("quick_folder") and hasText("docs")).performClick()
        f.showsCards("docs/a.txt", "docs/pic.png")
    }

    @Test fun storageLimitsDialog() {
        start()
        f.icon("Storage limits info")
        f.shows("Storage Limits")
        f.tap("Got it")
        f.shows("Storage Limits", false)
    }

    @Test fun emptyFolderOffersUploadAndNewFolder() {
        start("empty/.keep" to "")
        f.card("empty").performClick()
        f.until { f.count(hasTestTag("empty_state")) == 1 }
        f.tap("New Folder")
        f.shows("Create New Folder")
    }
}
