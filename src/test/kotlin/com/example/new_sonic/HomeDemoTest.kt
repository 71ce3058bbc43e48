package com.example.new_sonic

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** J7: a demo account's drawer has no Settings entry; its Live TV opens the demo channels, which play. */
@RunWith(AndroidJUnit4::class)
class HomeDemoTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true, demo = true)

    @get:Rule(order = 1)
    val adsSeen = object : ExternalResource() {
        override fun before() = storeAdsRemaining(0)
    }

    @get:Rule(order = 2)
    val compose = mainActivityRule()

    @Test
    fun demoDrawerHasNoSettings() {
        compose.waitFor { compose.onAllNodesWithText("Menu").fetchSemanticsNodes().isNotEmpty() }
        val closed = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size
        compose.onNodeWithText("Menu").performClick()
        compose.waitForIdle()
        // The close card and its button, and user info: no settings entry.
        assertEquals(closed + 3, compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun demoLiveTvShowsTheFirstCategorysChannelsWhichPlay() {
        compose.waitFor { compose.onAllNodesWithText("Live TV").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Live TV").performClick()
        // Sports, the first channels category: its channels Goal TV and Sport Max.
        compose.waitFor { compose.onAllNodes(hasText("Sport Max"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Goal TV"), useUnmergedTree = true)[0].performClick()
        compose.waitFor { server.served(playing(compose.activity.window.decorView), "/stream/live/504.ts") }
    }
}
