/*
 * Drives the sports screen end to end in Robolectric. Each test opens it from home's Sports tile,
 * acts on it through Compose semantics, and checks both what the screen shows and what the
 * replacement server recorded. The server rule runs first (order 0), so the server address and a
 * stored login are in place before the activity starts, and the app opens behind the login.
 * openSports is the shared entry path, and matchesSent reads the recorded match-list requests,
 * oldest first. waitFor lets the main looper run, so network replies reach the screen before a
 * condition is checked.
 */
package com.example.new_sonic

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J24: the sports (Diwan) screen from home's "Sports" tile, and a match's detail and its video. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SportsTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    /**
     * This is a substring match on the unmerged tree, so a text counts even when it sits inside a
     * larger label or a merged node.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Home may show more than one node with the exact text Sports, so the first one is clicked.
     * The screen counts as open only once its Diwan Sports title appears, and only then is the
     * optional tab clicked.
     */
    private fun openSports(tab: String? = null) {
        compose.waitFor { shown("Sports") }
        compose.onAllNodes(hasText("Sports")).onFirst().performClick()
        compose.waitFor { shown("Diwan Sports") }
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    private fun matchesSent() = server.requests("api.sportsfeed.example", "/diwan/matches")

    @Test
    fun sportsScreenListsTheMatches() {
        openSports()
        compose.waitFor { shown("Red Dunes  1 - 1  Falcons FC") }
        // single() also checks that the screen asked for the list exactly once, and that first
        // request is for page 1.
        assertEquals("1", matchesSent().single().form("page"))
    }

    @Test
    fun choosingALeagueShowsOnlyItsMatches() {
        openSports()
        compose.waitFor { shown("Desert League") && shown("2025-09-21 19:30") }
        compose.onAllNodes(hasText("Desert League")).onFirst().performClick()
        // The 19:30 match must vanish, which shows the list was replaced by the filtered one
        // rather than added to. The league goes out on the newest request.
        compose.waitFor { shown("Oasis SC  1 - 2  Falcons FC") && !shown("2025-09-21 19:30") }
        assertEquals("Desert League", matchesSent().last().form("league"))
    }

    @Test
    fun nextPageOfMatchesIsAsked() {
        openSports()
        compose.waitFor { shown("2025-09-21 19:30") }
        // onNode needs exactly one match, so requiring a vertical scroll range narrows the
        // scrollable nodes down to the vertical list.
        compose.onNode(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Next page"))
        compose.onNodeWithText("Next page").performClick()
        // Waiting on the request count rather than on the screen proves that the click caused a
        // second call, which must ask for page 2.
        compose.waitFor { matchesSent().size == 2 }
        assertEquals("2", matchesSent().last().form("page"))
    }

    @Test
    fun highlightsShow() {
        openSports("Highlights")
        compose.waitFor { shown("Five goals at the harbour") }
    }

    @Test
    fun newsShowsItsNextPage() {
        openSports("News")
        compose.waitFor { shown("Red Dunes 1-1 Falcons FC") }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("More news"))
        compose.onNodeWithText("More news").performClick()
        compose.waitFor { server.requests("api.sportsfeed.example", "/diwan/actualities").any { it.form("page") == "2" } }
        // Scrolling to a title fails when no such node exists, so this checks that the second
        // page's items were added to the list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Winter transfer window closes"))
    }

    @Test
    fun standingsShowATablePerLeague() {
        openSports("Standings")
        compose.waitFor { shown("Premier Cup") && shown("Desert League") && shown("Harbor United") }
    }

    @Test
    fun liveSportsChannelsShow() {
        openSports("Live")
        compose.waitFor { shown("Sport Max") && shown("Goal TV") }
        val sent = server.requests("api.sportsfeed.example", "/channels_by_category").single().json()!!
        // u7 is the username that storeLogin writes for a logged-in start.
        assertEquals("u7", sent["username"])
        assertEquals(11L, sent["category_id"])
        // A channel plays in the live player, where Up zaps (on a TV) to the tab's other channel.
        shadowOf(compose.activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        compose.onNodeWithText("Goal TV").performClick()
        // served holds only when the player's URL is the server's own address for that CDN path
        // and the server was also asked for it, so both the choice of channel and the fetch are
        // checked.
        compose.waitFor { server.served(playing(compose.activity.window.decorView), "/stream/live/504.ts") }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        compose.waitFor { server.served(playing(compose.activity.window.decorView), "/stream/live/503.ts") }
    }

    @Test
    fun aMatchOpensItsDetailAndPlaysItsVideo() {
        openSports()
        compose.waitFor { shown("2025-09-21 19:30") }
        compose.onAllNodes(hasText("Red Dunes  1 - 1  Falcons FC")).onFirst().performClick()
        compose.waitFor { shown("Premier Cup · 2025/2026") && shown("Play") }
        compose.onNodeWithText("Play").performClick()
        compose.waitFor { !shown("Premier Cup · 2025/2026") }
    }

    @Test
    fun serverErrorIsShown() {
        compose.waitFor { shown("Sports") }
        // The address changes only after home has loaded, so just the sports requests go to the
        // /down path, which the server answers with 404. The rule's after() clears the property
        // before the next test.
        System.setProperty(ServerSetting.PROPERTY, server.server.baseUrl() + "/down")
        compose.onAllNodes(hasText("Sports")).onFirst().performClick()
        compose.waitFor { shown("Failed to load: HTTP 404") }
    }
}
