package com.example.domain.model

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    private fun item(name: String, parent: String = "", dir: Boolean = false, favorite: Boolean = false) = VaultItem(
        path = FileTypeUtils.joinPath(parent, name), name = name, parentPath = parent, isDirectory = dir,
        sizeBytes = 1L, sha = "", category = FileTypeUtils.classify(name, dir), extension = FileTypeUtils.extensionOf(name),
        lastSyncedAt = 0L, localCachePath = null, isFavorite = favorite, lastOpenedAt = 0L, isChunked = false, chunkManifestPath = null
    )

    @Test
    fun repositoryInputIsParsedOrRefused() {
        val byUser = RepoUrlParser.parseFromUsername(" @octo-cat ") as VaultResult.Success
        assertEquals(ParsedRepository("octo-cat", RepoUrlParser.FIXED_CLOUD_REPO_NAME, "https://github.com/octo-cat/${RepoUrlParser.FIXED_CLOUD_REPO_NAME}"), byUser.data)
        for (bad in listOf("", "-octo", "oc--to", "https://github.com/a/b", "a/b")) {
            assertTrue(bad, RepoUrlParser.parseFromUsername(bad) is VaultResult.Error)
        }
        val url = RepoUrlParser.parse("https://www.github.com/owner/repo.git/") as VaultResult.Success
        assertEquals("owner" to "repo", url.data.owner to url.data.repo)
        assertEquals("https://github.com/owner/repo", (RepoUrlParser.parse("owner/repo") as VaultResult.Success).data.normalizedHttpsUrl)
        for (bad in listOf("", "http://github.com/a/b", "a/../b", "https://gitlab.com/a/b", "a/b/c", "./b")) {
            assertTrue(bad, RepoUrlParser.parse(bad) is VaultResult.Error)
        }
    }

    @Test
    fun tokenFormatIsChecked() {
        assertEquals("ghp_0123456789abcdef", (RepoUrlParser.validateTokenFormat("  ghp_0123456789abcdef ") as VaultResult.Success).data)
        for (bad in listOf("", "short", "ghp_0123 456789abcdef")) {
            assertTrue(bad, RepoUrlParser.validateTokenFormat(bad) is VaultResult.Error)
        }
    }

    @Test
    fun digestsEqualKnownValues() {
        val bytes = "hello world\n".toByteArray()
        val file = File.createTempFile("digest", ".txt").apply { writeBytes(bytes); deleteOnExit() }
        // `git hash-object` and `sha256sum` of "hello world\n"
        assertEquals("3b18e512dba79e4c8300dd08aeb37f8e728b8dad", FileTypeUtils.gitBlobSha1Hex(bytes))
        assertEquals("3b18e512dba79e4c8300dd08aeb37f8e728b8dad", FileTypeUtils.gitBlobSha1Hex(file))
        val sha256 = "a948904f2f0f479b8f8197694b30184b0d2ed1c1cd2a1ec0fb85d299a192a447"
        assertEquals(sha256, FileTypeUtils.sha256Hex(bytes))
        assertEquals(sha256, FileTypeUtils.sha256Hex(file))
        assertEquals("e69de29bb2d1d6434b8b29ae775ad8c2e48c5391", FileTypeUtils.gitBlobSha1Hex(ByteArray(0)))
    }

    @Test
    fun categoriesFiltersAndSearchMatch() {
        val photo = item("Photo.JPG", "trips/rome")
        val notes = item("notes.md", favorite = true)
        val folder = item("trips", dir = true)
        val apk = item("app.apk")
        assertEquals(FileCategory.IMAGE, photo.category)
        assertTrue(FileTypeUtils.matchesFilter(photo, FileFilter.IMAGES))
        assertFalse(FileTypeUtils.matchesFilter(photo, FileFilter.FOLDERS))
        assertTrue(FileTypeUtils.matchesFilter(folder, FileFilter.FOLDERS))
        assertTrue(FileTypeUtils.matchesFilter(notes, FileFilter.FAVORITES))
        assertTrue(FileTypeUtils.matchesFilter(apk, FileFilter.APK))

        assertTrue(FileTypeUtils.matchesAdvancedSearch(photo, "photo"))
        assertTrue(FileTypeUtils.matchesAdvancedSearch(photo, "ext:jpg in:trips"))
        assertTrue(FileTypeUtils.matchesAdvancedSearch(photo, "type:image  rome"))
        assertFalse(FileTypeUtils.matchesAdvancedSearch(photo, "ext:png"))
        assertFalse(FileTypeUtils.matchesAdvancedSearch(notes, "in:trips"))
        assertTrue(FileTypeUtils.matchesAdvancedSearch(folder, "type:folder"))
        assertTrue(FileTypeUtils.matchesAdvancedSearch(apk, "   "))
    }

    @Test
    fun entryNamesAndPaths() {
        assertTrue(FileTypeUtils.isValidVaultEntryName("report.pdf"))
        for (bad in listOf(" ", "..", "a/b", "a\\b", "a\u0000b")) assertFalse(bad, FileTypeUtils.isValidVaultEntryName(bad))
        assertEquals("a/b/c.txt", FileTypeUtils.joinPath("/a/b/", "c.txt"))
        assertEquals("a/b", FileTypeUtils.parentOf("a/b/c.txt"))
        assertEquals("", FileTypeUtils.parentOf("c.txt"))
    }
}
