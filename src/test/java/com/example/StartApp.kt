package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.example.domain.model.RepoUrlParser
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): runs the app in its host,
 * Robolectric, against the stand-ins of stubs/, prints a GitHub user, token and repository that a
 * run can connect with, prints the text of the first screen and draws it to
 * target/start-screen.png. Its name matches no test pattern, so `mvn -B test` doesn't run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = AppHarness().use { harness ->
        val login = "octo"
        val token = "ghp_octo_0123456789abcdef"
        harness.standIns.github.addUser(login, token)
        harness.standIns.github.createRepo(login, RepoUrlParser.FIXED_CLOUD_REPO_NAME, empty = false)
        println("GitHub stand-in: user $login, token $token, repository $login/${RepoUrlParser.FIXED_CLOUD_REPO_NAME}")
        println("Firebase database stand-in: ${harness.standIns.databaseUrl}")

        val scenario = harness.launch()
        compose.waitForIdle()
        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Drawn to ${png.absolutePath}")
        }
        scenario.close()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
