/*
 * Opens search from a home tile and enters a query, either typed or delivered as a speech result.
 * It checks both the results on screen and the /search requests the server logged, whose JSON
 * bodies carry query, type and page. Every test starts through openSearch, which clicks the tile
 * and the search placeholder, then waits for an editable field.
 */
package com.example.new_sonic

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** J19: a category's search box → search by typing (debounced, paged) or by voice; a result opens. */
@RunWith(AndroidJUnit4::class)
class SearchTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    /**
     * Exact-text match in the unmerged tree, returned as a Boolean so waitFor can poll it.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun openSearch(tile: String) {
        compose.waitFor { shown(tile) }
        compose.onNodeWithText(tile).performClick()
        compose.waitFor { shown("Search...") }
        compose.onNodeWithText("Search...").performClick()
        // Any node accepting SetText counts as the search field being ready for input.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Parsed request bodies in arrival order, so first() is the earliest search sent.
     */
    private fun searches() = server.requests("api.streaming.example", "/search").map { it.json() }

    @Test
    fun typedQueryShowsResultsPageByPageAndAMovieOpensItsDetails() {
        openSearch("Movies")
        compose.onNode(hasSetTextAction()).performTextInput("r")
        // Five results fill a page; the grid shows them all at once, so the next page follows.
        compose.waitFor { shown("Desert Storm") && shown("Sky Pirates") }
        // take(2) checks only the first two pages. Page numbers come back from the parsed body as
        // Longs.
        assertEquals(listOf(1L, 2L), searches().take(2).map { it["page"] })
        assertEquals("r", searches().first()["query"])
        assertEquals("movies", searches().first()["type"])

        compose.onNodeWithText("Desert Storm", useUnmergedTree = true).performClick()
        // On the details screen only Desert Storm remains, so Sky Pirates vanishing marks the
        // navigation.
        compose.waitFor { !shown("Sky Pirates") && shown("Desert Storm") }
    }

    @Test
    fun typingIsDebouncedAndAQueryWithoutMatchShowsNoResults() {
        openSearch("Movies")
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        // The second input lands within the debounce window and appends, so a single request
        // carries "zzz".
        compose.onNode(hasSetTextAction()).performTextInput("z")
        compose.waitFor { searches().isNotEmpty() && shown("No results found.") }
        // One request for the whole query, and an empty page asks for no further page.
        assertEquals(listOf("zzz"), searches().map { it["query"] })
    }

    @Test
    fun spokenQueryRunsTheSameSearchAndAChannelPlays() {
        // RECORD_AUDIO is granted up front so the mic button can start recognition in the test.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openSearch("Live TV")
        compose.onNodeWithContentDescription("Start voice input").performClick()
        // Polls until the app has created a recognizer, which the shadow records as the latest.
        compose.waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // Delivers one recognition result, "sport", as though it were spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("sport")) }
        )
        compose.waitFor { shown("Sport Max") }
        assertEquals("sport", searches().first()["query"])
        assertEquals("channels", searches().first()["type"])

        compose.onNodeWithText("Sport Max", useUnmergedTree = true).performClick()
        // The mic control disappearing shows the search screen was left for the channel.
        compose.waitFor { !shown("Start voice input") }
    }
}
