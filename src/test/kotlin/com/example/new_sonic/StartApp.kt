package com.example.new_sonic

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: MainActivity launched in Robolectric (its host here) against the replacement server
 * on 127.0.0.1. Prints the texts each screen shows and writes a PNG of it to target/start/.
 * Not part of the test run; README.md gives the command. `-Dstart.loggedIn=true` begins behind
 * the login, as a device that has logged in before; `-Dstart.seconds=N` says how long to follow.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = System.getProperty("start.loggedIn") == "true")

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    @Test
    fun start() {
        val out = File("target/start").apply { mkdirs() }
        val seconds = System.getProperty("start.seconds")?.toIntOrNull() ?: 8
        var shown = ""
        for (second in 1..seconds) {
            compose.mainClock.advanceTimeBy(1000)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.waitForIdle()
            val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            }.flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }.joinToString(" | ")
            if (texts != shown) {
                shown = texts
                println("SCREEN at ${second}s: $texts")
                val png = File(out, "screen-$second.png")
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                compose.runOnUiThread { view.draw(Canvas(bitmap)) }
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  picture: ${png.path}")
            }
            // The server holds a newer version: go on past the update dialog, as Skip does.
            compose.onAllNodesWithText("Skip").fetchSemanticsNodes().firstOrNull()?.let { compose.onNodeWithText("Skip").performClick() }
        }
        println("Requests to the replacement server: " + server.server.requests().map { it.host() + it.path() })
    }
}
