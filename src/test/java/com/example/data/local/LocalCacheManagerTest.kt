package com.example.data.local

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalCacheManagerTest {
    /** A picked document's name and size; its bytes are registered with the resolver. */
    class PickedDocumentProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("notes.txt", 99L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun contentUriIsStagedIntoTheCache() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://com.example.test.picked/doc/1")
        Robolectric.setupContentProvider(PickedDocumentProvider::class.java, "com.example.test.picked")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))

        val staged = LocalCacheManager(context).stageContentUriToTemp(uri)

        assertEquals("notes.txt", staged.displayName)
        assertEquals("hello", staged.file.readText())
        // The size is the staged file's, not the provider's.
        assertEquals(5L, staged.sizeBytes)
        assertTrue(staged.file.canonicalPath.startsWith(context.cacheDir.canonicalPath))
    }

    @Test
    fun clearingThePreviewCacheAndDownloadsReportsSuccess() = runBlocking {
        val manager = LocalCacheManager(RuntimeEnvironment.getApplication())
        manager.createTempFile("ul_").writeText("x")
        manager.createDownloadDestinationFile("a.txt").writeText("y")

        assertTrue(manager.clearPreviewCache())
        assertTrue(manager.clearDownloads())
        assertEquals(0L, manager.calculateCacheSizeBytes())
        assertEquals(0, manager.downloadsDir.listFiles()!!.size)
    }
}
