package com.example.data.repository

import com.example.AppHarness
import com.example.domain.model.ConnectionStep
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.VaultError
import com.example.domain.model.VaultItem
import com.example.domain.model.VaultResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository jobs through the app's own container, checked against the GitHub stand-in's repository. */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    private val h = AppHarness()
    private val repo get() = h.repository

    @After
    fun close() = h.close()

    private fun <T> ok(result: VaultResult<T>): T = (result as? VaultResult.Success)?.data ?: throw AssertionError("expected success: $result")

    private fun list(path: String): List<VaultItem> = runBlocking { repo.observeDirectory(path).first() }

    private fun names(path: String) = list(path).map { it.name }

    private fun item(path: String) = list(path.substringBeforeLast('/', "")).single { it.path == path }

    @Test
    fun connectSyncAndDisconnect() = runBlocking {
        h.standIns.github.addUser("octo", "ghp_octo_0123456789abcdef")
        h.standIns.github.createRepo("octo", RepoUrlParser.FIXED_CLOUD_REPO_NAME, empty = false)
        val remote = h.remoteRepo()
        val before = repo.repoConfig.first()
        val unknown = repo.connectWithUsername("octo", "ghp_unknown_0123456789") {}
        assertTrue(unknown.toString(), (unknown as VaultResult.Error).error is VaultError.InvalidToken)
        assertEquals(before, repo.repoConfig.first())
        assertEquals(listOf("Initial commit"), remote.commitMessages())
        remote.commit("other client", mapOf("old.txt" to "o".toByteArray()))

        val steps = mutableListOf<ConnectionStep>()
        assertEquals("octo", ok(repo.connectWithUsername("octo", "ghp_octo_0123456789abcdef") { steps += it }).owner)
        assertEquals(ConnectionStep.values().toList(), steps.distinct())
        assertEquals(listOf("old.txt", "README.md"), names(""))
        repo.toggleFavorite(item("README.md"))

        remote.commit("other client", mapOf("my docs/a.txt" to "a".toByteArray(), "old.txt" to null, "README.md" to "# new".toByteArray()))
        ok(repo.syncRepository())
        assertEquals(listOf("my docs", "README.md"), names(""))
        assertTrue(item("README.md").isFavorite)
        assertEquals(5L, item("README.md").sizeBytes)
        assertEquals(listOf(1L), list("my docs").map { it.sizeBytes })
        assertEquals(listOf("README.md", "my docs/a.txt"), remote.paths())

        repo.disconnectRepository()
        assertNull(repo.repoConfig.first())
        assertEquals(emptyList<VaultItem>(), repo.observeAllFiles().first())
        assertNull(repo.ensureTokenCached())
        assertTrue((repo.syncRepository() as VaultResult.Error).error is VaultError.InvalidInput)
        assertEquals(listOf("README.md", "my docs/a.txt"), remote.paths())
    }

    @Test
    fun aFolderCannotMoveIntoItselfAndACopyBesideItsSourceIsRenamed() = runBlocking {
        h.connect()
        ok(repo.createFolder("", "archive"))
        ok(repo.createTextFile("archive", "b.txt", "alpha"))
        val intoItself = repo.moveItems(listOf(item("archive")), "archive")
        assertTrue(intoItself.toString(), (intoItself as VaultResult.Error).error is VaultError.InvalidInput)
        ok(repo.copyItems(listOf(item("archive/b.txt")), "archive"))
        assertEquals("alpha", h.remoteRepo().file("archive/b_copy.txt")?.decodeToString())
        assertEquals(listOf("b.txt", "b_copy.txt"), names("archive"))
    }

    @Test
    fun textFileCreateSaveAndStaleSave() = runBlocking {
        h.connect()
        val created = ok(repo.createTextFile("", "note.md", "one"))
        assertEquals("one", h.remoteRepo().file("note.md")?.decodeToString())
        val saved = ok(repo.saveEditedTextFile("note.md", "two", created.sha))
        assertEquals("two", h.remoteRepo().file("note.md")?.decodeToString())
        assertEquals(saved.sha, item("note.md").sha)
        val exists = repo.createTextFile("", "note.md", "new")
        assertTrue(exists.toString(), (exists as VaultResult.Error).error is VaultError.ConflictDetected)

        h.remoteRepo().commit("other client", mapOf("note.md" to "theirs".toByteArray()))
        val stale = repo.saveEditedTextFile("note.md", "mine", saved.sha)
        assertTrue(stale.toString(), (stale as VaultResult.Error).error is VaultError.ConflictDetected)
        assertEquals("theirs", h.remoteRepo().file("note.md")?.decodeToString())
        assertEquals(listOf("other client", "Update note.md", "Create note.md"), h.remoteRepo().commitMessages())
    }

    @Test
    fun historyRestoreAndRecentlyDeleted() = runBlocking {
        h.connect()
        val first = ok(repo.createTextFile("my docs", "log.txt", "v1"))
        ok(repo.saveEditedTextFile("my docs/log.txt", "v2", first.sha))
        ok(repo.createFolder("", "old"))
        ok(repo.createTextFile("old", "gone.txt", "bye"))

        val history = ok(repo.getCommitHistory("my docs/log.txt"))
        assertEquals(listOf("Update log.txt", "Create log.txt"), history.map { it.message })
        ok(repo.restoreFileFromCommit("my docs/log.txt", history.last().sha))
        assertEquals("v1", h.remoteRepo().file("my docs/log.txt")?.decodeToString())
        assertEquals(3, ok(repo.getCommitHistory("my docs/log.txt")).size)

        ok(repo.deleteItems(listOf(item("old"))))
        assertEquals(listOf("my docs/log.txt"), h.remoteRepo().paths())
        val deleted = ok(repo.getRecentlyDeletedItems()).single()
        assertEquals("old/gone.txt", deleted.path)
        ok(repo.restoreFileFromCommit(deleted.path, deleted.restoreFromCommitSha))
        assertEquals("bye", h.remoteRepo().file("old/gone.txt")?.decodeToString())
        assertEquals(listOf("gone.txt"), names("old"))
        assertEquals(emptyList<Any>(), ok(repo.getRecentlyDeletedItems()))
    }
}
