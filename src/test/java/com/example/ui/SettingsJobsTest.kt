/*
 * Launches MainActivity on an AppHarness, opens Settings and checks that its controls change what
 * is saved and shown: theme and reduced animations, cache and download sizes, connection and
 * policy sync, Firebase URLs, token replacement, disconnect and the repository summary. Each test
 * calls open first, which connects the harness, launches the activity and taps into Settings.
 * Every wait goes through until, which idles Robolectric's main looper on each poll so that work
 * the ViewModels posted gets to run. Native graphics mode lets barShade read real pixels from the
 * drawn window.
 */
package com.example.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.AppHarness
import com.example.MainActivity
import com.example.data.repository.FirebasePolicyRepository.Companion.APP_CONFIG_PATH
import com.example.domain.model.RepoUrlParser
import com.example.domain.model.ThemeMode
import com.example.stubs.FirebaseDatabaseStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()
    /**
     * Set by open; barShade and the recreate step dereference it with !!, so they must run after
     * open.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * scenario can still be null if a test failed before open; the activity is closed before h.
     */
    @After fun tearDown() { scenario?.close(); h.close() }

    /**
     * With substring true, any node whose text merely contains the string counts, for example a
     * size label containing 300.
     */
    private fun has(text: String, substring: Boolean = true) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /** Waits, running what the ViewModels posted to the main looper meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    /** Clicks through the node's click action, so a snackbar shown over the button doesn't take the tap. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Replaces the whole field text rather than appending, so a second URL typed into Database URL
     * overwrites the first.
     */
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performScrollTo().performTextReplacement(value)

    /**
     * By default the harness connects with an empty repository. Disconnect serves as the sign that
     * the Settings screen has loaded.
     */
    private fun open(empty: Boolean = true) = h.run { connect(empty = empty); launch() }.also {
        scenario = it
        waitFor("Settings")
        compose.onNodeWithText("Settings").performClick()
        waitFor("Disconnect")
    }

    /** Brightness (0-255) of the main shell's bottom bar as drawn. */
    private fun barShade(): Int {
        // The frame is drawn only after Compose is idle, so the pixel reflects the latest theme.
        compose.waitForIdle()
        var shade = 0
        scenario!!.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples 2 px in from the left and 4 px above the bottom. Luminance runs from 0 to 1
            // and is scaled to 0-255, so 0.9 becomes 229.
            shade = Color.luminance(bitmap.getPixel(2, view.height - 4)).times(255).toInt()
        }
        return shade
    }

    @Test
    fun themeAndReduceAnimationsAreSavedAndApplied() {
        open()
        click("Light")
        // 128 splits the 0-255 range: Light must draw the bar above it and Dark below it.
        until { barShade() > 128 }
        click("Dark")
        until { barShade() < 128 }
        // onNode fails unless exactly one toggleable node matches, so reduce animations has to be
        // the only switch on screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        until { runBlocking { h.repository.reduceAnimations.first() } }
        assertEquals(ThemeMode.DARK, runBlocking { h.repository.themeMode.first() })

        // After the activity is rebuilt, the theme and the switch must come back from the saved
        // preferences.
        scenario!!.recreate()
        waitFor("Disconnect")
        assertTrue(barShade() < 128)
        compose.onNodeWithText("Dark").assertIsSelected()
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun cacheAndDownloadSizesAreShownAndCleared() {
        // The two sizes differ, so each label can be found, and its disappearance checked, on its
        // own.
        val cache = h.container.cacheManager.createCacheFileForRepoPath("a.txt", "sha").apply { writeBytes(ByteArray(300)) }
        val download = h.container.cacheManager.createDownloadDestinationFile("b.bin").apply { writeBytes(ByteArray(200)) }
        open()
        waitFor("300"); waitFor("200")
        click("Clear preview cache")
        until { !has("300") }
        click("Clear downloads")
        until { !has("200") }
        // Clearing must delete both files on disk, not just reset the labels.
        assertFalse(cache.exists() || download.exists())
    }

    @Test
    fun testAndSyncPassesThenShowsTheRevokedTokenAndPolicySyncReports() {
        open()
        click("Test & sync connection")
        waitFor("Connection verified and synced successfully")
        click("Policy sync")
        waitFor("Policy synchronized with Firebase")
        // After the connected token is revoked, the same button must report a 401.
        h.standIns.github.revoke("ghp_octo_0123456789abcdef")
        click("Test & sync connection")
        waitFor("Authentication failed (401)")
    }

    @Test
    fun firebaseSettingsAreSavedAndUsedAndARefusedUrlIsNotSaved() {
        // The second database serves a default limit of 1234, so seeing that value proves the app
        // switched to its URL; use closes it at the end.
        FirebaseDatabaseStandIn().use { other ->
            other.write(APP_CONFIG_PATH, """{"defaultStorageLimitBytes":1234}""")
            open()
            type("Database URL", other.url)
            click("Save")
            until { runBlocking { h.repository.policySnapshot.first().globalDefaultLimitBytes == 1234L } }
            // A plain http URL must be refused without being saved.
            type("Database URL", "http://db.example.test")
            click("Save")
            waitFor("Invalid HTTPS Firebase URL.")
            val policy = runBlocking { h.repository.policySnapshot.first() }
            // The saved URL has its trailing slash trimmed, and the bridge URL and web API key
            // keep the harness values after the refused save.
            assertEquals(listOf(other.url.trimEnd('/'), h.standIns.authBridgeUrl, h.standIns.webApiKey), listOf(policy.firebaseDatabaseUrl, policy.authBridgeUrl, policy.firebaseWebApiKey))
        }
    }

    @Test
    fun replacedTokenIsKeptAndOneWithoutPushIsRefused() {
        open()
        h.standIns.github.addUser("octo", "ghp_octo_new_0123456789ab")
        type("New access token", "ghp_octo_new_0123456789ab")
        click("Replace access token")
        waitFor("Access token updated and verified")
        h.standIns.github.addUser("octo", "ghp_octo_read_0123456789ab")
        // With push false, the read token gets no write access to the fixed repository, so
        // replacing the token with it must fail.
        h.standIns.github.createRepo("octo", RepoUrlParser.FIXED_CLOUD_REPO_NAME, push = false)
        type("New access token", "ghp_octo_read_0123456789ab")
        click("Replace access token")
        waitFor("Updated token lacks write permissions.")
        // The refused token must not overwrite the one stored by the first replacement.
        assertEquals("ghp_octo_new_0123456789ab", runBlocking { h.container.preferencesStore.getDecryptedToken() })
    }

    @Test
    fun disconnectReturnsToConnectWithNothingLeft() {
        open()
        click("Disconnect")
        // With substring false, only the exact label Disconnect counts, so other text containing
        // the word doesn't keep the wait going.
        until { !has("Disconnect", substring = false) }
        runBlocking {
            // Disconnect must clear the repository config, the cached token and all file rows.
            assertNull(h.repository.repoConfig.first())
            assertNull(h.repository.ensureTokenCached())
            assertTrue(h.repository.observeAllFiles().first().isEmpty())
        }
    }

    @Test
    fun repositoryStorageLastSyncAndDownloadFolderAreShown() {
        open(empty = false)
        waitFor("octo/${RepoUrlParser.FIXED_CLOUD_REPO_NAME}")
        // A non-empty connect gives one file and no folders, shown in this exact wording.
        waitFor("1 files · 0 folders")
        assertTrue(has("Just now") && has(h.repository.downloadStorageStatus.effectivePath))
    }
}
