package com.example.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.AppHarness
import com.example.data.remote.FirebaseVaultClient.Companion.ANNOUNCEMENTS_PATH
import com.example.data.remote.FirebaseVaultClient.Companion.MAINTENANCE_PATH
import com.example.domain.model.RepoUrlParser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connect and the root's policy gate and announcements, through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    private fun waitForMain() = waitFor("Sync & Recovery")

    private fun typeAndConnect(token: String) {
        compose.onNodeWithTag("github_username_input").performScrollTo().performTextInput("octo")
        compose.onNodeWithTag("pat_token_input").performScrollTo().performTextInput(token)
        compose.onNodeWithTag("connect_repository_button").performScrollTo().performClick()
    }

    @Test
    fun aTooShortTokenIsRefusedOnConnect() {
        h.launch()
        waitFor("Connect to GitHub")
        typeAndConnect("short")
        waitFor("Token looks too short to be valid.")
        assertTrue(shown("Connect to GitHub") && !shown("Sync & Recovery"))
    }

    @Test
    fun usernameAndTokenConnectAndOpenMain() {
        val token = "ghp_octo_0123456789abcdef"
        h.standIns.github.addUser("octo", token)
        h.standIns.github.createRepo("octo", RepoUrlParser.FIXED_CLOUD_REPO_NAME, empty = false)
        h.launch()
        waitFor("Connect to GitHub")
        typeAndConnect(token)
        waitForMain()
        assertTrue(h.standIns.github.requests.any { it.contains("/repos/octo/${RepoUrlParser.FIXED_CLOUD_REPO_NAME}") })
    }

    @Test
    fun aSavedConnectionOpensOnMain() {
        h.connect()
        h.launch()
        waitForMain()
        assertTrue(!shown("Connect to GitHub"))
    }

    @Test
    fun maintenanceRaisesTheGateAndRefreshLowersIt() {
        h.connect()
        h.standIns.database.write(MAINTENANCE_PATH, """{"enabled":true,"title":"Down for upgrade","message":"Back soon"}""")
        h.launch()
        waitFor("Back soon")
        h.standIns.database.write(MAINTENANCE_PATH, "null")
        compose.onNodeWithText("Refresh Status").performClick()
        compose.waitUntil(15_000) { !shown("Back soon") && shown("Sync & Recovery") }
    }

    @Test
    fun aDismissedAnnouncementStaysDismissed() {
        h.connect()
        h.standIns.database.write(ANNOUNCEMENTS_PATH, """{"spring":{"title":"Spring news","message":"Hello","severity":"warning"}}""")
        val first = h.launch()
        waitFor("Spring news")
        compose.onNodeWithContentDescription("Dismiss notice").performClick()
        compose.waitUntil(15_000) { !shown("Spring news") }
        first.close()

        // After a relaunch a newer, milder one shows: the dismissed one, ordered first, stays away.
        h.standIns.database.write("$ANNOUNCEMENTS_PATH/summer", """{"title":"Summer news","message":"Hi"}""")
        h.launch()
        waitFor("Summer news")
        assertTrue(!shown("Spring news"))
    }
}
