/*
 * Checks FileManagerViewModel against the harness's real repository. The main dispatcher is
 * swapped for an unconfined test dispatcher, so coroutines the ViewModel starts there run eagerly.
 * The first test walks listing, search, the favourites filter, sorting, navigation, refresh and
 * stats in one flow. The second holds the history reply for a.txt on a latch, so it arrives after
 * b.txt's, and checks the late reply does not replace it.
 */
package com.example.ui.viewmodel

import com.example.AppHarness
import com.example.domain.model.FileFilter
import com.example.domain.model.SortOption
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard's ViewModel over the app's own repository: listing, global search and favourites, sort, stats. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FileManagerViewModelTest {
    private val h = AppHarness()

    @Before
    fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun close() {
        Dispatchers.resetMain()
        h.close()
    }

    private fun <T> ok(result: VaultResult<T>): T = (result as? VaultResult.Success)?.data ?: throw AssertionError("expected success: $result")

    private fun FileManagerViewModel.shows(vararg paths: String) = runBlocking {
        var seen: List<String>? = null
        // seen keeps the latest emission, so after a timeout the assertion reports what was
        // actually displayed.
        withTimeoutOrNull(10_000) { displayedItems.first { items -> items.map(VaultItem::path).also { seen = it } == paths.toList() } }
        assertEquals(paths.toList(), seen)
    }

    @Test
    fun browseSearchFavouritesAndStats() = runBlocking {
        h.connect()
        ok(h.repository.createFolder("", "docs"))
        ok(h.repository.createTextFile("docs", "notes.txt", "hello"))
        ok(h.repository.createTextFile("", "top.txt", "x"))
        val notes = h.repository.observeDirectory("docs").first().single { it.name == "notes.txt" }
        h.repository.toggleFavorite(notes)

        val vm = FileManagerViewModel(h.repository)
        // Without a query only the root is listed: the docs folder, then top.txt.
        vm.shows("docs", "top.txt")

        // Spaces around the query are ignored and the file inside docs is still found, so search
        // reaches subfolders.
        vm.onSearchQueryChange("  notes ")
        vm.shows("docs/notes.txt")

        vm.onSearchQueryChange("")
        vm.onFilterSelected(FileFilter.FAVORITES)
        vm.shows("docs/notes.txt")
        // The filter choice must also be reflected in uiState.
        assertEquals(FileFilter.FAVORITES, vm.uiState.value.activeFilter)

        vm.onFilterSelected(FileFilter.ALL)
        // "ext:txt" matches both text files across folders.
        vm.onSearchQueryChange("ext:txt")
        h.repository.markFileOpened("docs/notes.txt")
        vm.setSortOption(SortOption.LAST_UPDATED)
        // notes.txt was just marked opened, so LAST_UPDATED puts it ahead of top.txt.
        vm.shows("docs/notes.txt", "top.txt")
        vm.setSortOption(SortOption.NAME_DESC)
        // By name descending, "top.txt" sorts before "notes.txt".
        vm.shows("top.txt", "docs/notes.txt")
        vm.setSortOption(SortOption.NAME_ASC)
        vm.onSearchQueryChange("")

        vm.navigateTo("docs")
        vm.shows("docs/notes.txt")
        vm.refreshCurrentDirectory()
        // Waits until the refresh has finished.
        withTimeout(10_000) { vm.uiState.first { !it.isRefreshing } }

        // totalFiles 2 counts notes.txt and top.txt; exactly one of them is a favourite.
        val stats = withTimeout(10_000) { vm.storageStats.first { it.totalFiles == 2 } }
        assertEquals(1, stats.favoriteCount)
    }

    @Test
    fun aLateHistoryAnswerForAnEarlierFileIsDropped() = runBlocking {
        h.connect()
        h.remoteRepo().commit("add a", mapOf("a.txt" to "a".toByteArray()))
        h.remoteRepo().commit("add b", mapOf("b.txt" to "b".toByteArray()))
        ok(h.repository.syncRepository())
        // Sorted by name, so a is a.txt and b is b.txt.
        val (a, b) = h.repository.observeDirectory("").first().sortedBy { it.name }
        val held = CountDownLatch(1)
        // Any github call asking for path a.txt blocks until held is released, so a.txt's history
        // answer comes last.
        h.standIns.github.beforeAnswer = { call -> if (call.query["path"] == "a.txt") held.await() }

        val vm = FileManagerViewModel(h.repository)
        vm.loadFileHistory(a)
        vm.dismissHistory()
        vm.loadFileHistory(b)
        withTimeout(10_000) { vm.uiState.first { it.historyCommits.isNotEmpty() } }
        held.countDown()
        // Gives the late a.txt answer two seconds to change the list; timing out here is the
        // expected outcome.
        withTimeoutOrNull(2_000) { vm.uiState.first { it.historyCommits.map { c -> c.message } != listOf("add b") } }
        assertEquals(listOf("add b"), vm.uiState.value.historyCommits.map { it.message })
        assertEquals(b, vm.uiState.value.historyTarget)
    }
}
