/*
 * Reaches settings from home's Menu by key presses and checks that each pane writes the value
 * other code reads. That value lives either in shared preferences or behind helpers such as
 * PlayerPreferences and MultiScreenPreferences. openSettings clicks Menu and waits for focus. It
 * presses Down twice and then Enter, waits for the Player Type entry, then scrolls the lazy list
 * to the wanted item and clicks it. A rule between the server and activity rules stores an
 * ads-remaining count of zero before launch.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** J22: settings, reached from home's drawer; each pane writes what the rest of the app reads. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val adsSeen = object : ExternalResource() {
        override fun before() = storeAdsRemaining(0)
    }

    @get:Rule(order = 2)
    val compose = mainActivityRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every access fetches the preferences afresh rather than holding one instance.
     */
    private val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    private fun waitForText(text: String) = compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The menu is a lazy list: scrolls it to the item, which the list composes only when shown. */
    private fun showItem(item: String) =
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(item)).let { compose.onNodeWithText(item) }

    private fun openSettings(item: String) {
        waitForText("Menu")
        compose.onNodeWithText("Menu").performClick()
        // Waits for a focused node, since the key presses below go to whichever node has focus.
        compose.waitFor { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) } }
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }
        // Player Type, the list's first item, marks the settings screen as open.
        waitForText("Player Type")
        showItem(item).performClick()
    }

    @Test
    fun settingsListsItsItems() {
        openSettings("Player Type")
        listOf("URLs List", "Show/Hide Bouquet", "Show/Hide Mature content", "Categories View", "Reorder Categories", "MultiScreen")
            .forEach { showItem(it).assertExists() }
    }

    @Test
    fun backReturnsHome() {
        openSettings("Player Type")
        // Back goes through the activity's dispatcher on its own thread, as a remote's Back would.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Menu")
        compose.onNodeWithText("Player Type").assertDoesNotExist()
    }

    @Test
    fun playerTypeChoiceIsWhatChannelsPlayWith() {
        openSettings("Player Type")
        compose.onNodeWithText("VLC Player").performClick()
        assertEquals(PlayerType.VLC_PLAYER, PlayerPreferences.getPlayerTypeForChannels(context))
    }

    @Test
    fun chosenServerUrlIsSentWithLaterRequests() {
        openSettings("URLs List")
        waitForText("Backup server")
        compose.onNodeWithText("Backup server").performClick()
        // Waits until the choice is stored, so the direct API call below reads it.
        compose.waitFor { prefs.contains("selected_url_id") }
        runBlocking { ApiService(context).getChannelDetails(501) }
        // single() also asserts that exactly one channel_info request was sent after the choice.
        assertEquals(2L, server.requests("api.streaming.example", "/channel_info").single().json()!!["url"])
    }

    @Test
    fun bouquetTurnedOffLeavesTheIdsSent() {
        openSettings("Show/Hide Bouquet")
        compose.onNodeWithText("Sports").performClick()
        // Turning Sports off leaves bouquets 1 and 3, which is what enabledBouquetIds returns.
        assertEquals(listOf(1, 3), enabledBouquetIds(context))
    }

    @Test
    fun matureContentChangesOnlyWithTheRightPin() {
        openSettings("Show/Hide Mature content")
        compose.onNodeWithText("Show mature content").performClick()
        // A wrong PIN shows an error and leaves the flag unchanged. The right one sets it and
        // closes the dialog.
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Submit").performClick()
        compose.onNodeWithText("Incorrect PIN").assertExists()
        assertFalse(prefs.getBoolean("hide_mature_content", false))

        compose.onNode(hasSetTextAction()).performTextReplacement("0000")
        compose.onNodeWithText("Submit").performClick()
        assertTrue(prefs.getBoolean("hide_mature_content", false))
        compose.onNodeWithText("Submit").assertDoesNotExist()
    }

    @Test
    fun displayModeChoiceIsStored() {
        openSettings("Categories View")
        compose.onNodeWithText("Carousel").performClick()
        assertEquals(DisplayMode.CAROUSEL, DisplayModePreferences.getDisplayMode(context))
    }

    @Test
    fun reorderedCategoriesAreSavedInTheirNewOrder() {
        openSettings("Reorder Categories")
        waitForText("Action")
        // Index 1 moves the second category up. Category 20 takes position 0, and -1 moves to 1 in
        // the movies order keyed by id.
        compose.onAllNodesWithContentDescription("Move up")[1].performClick()
        val movies = JSONObject(prefs.getString("custom_category_order", null)!!).getJSONObject("movies")
        assertEquals(0, movies.getInt("20"))
        assertEquals(1, movies.getInt("-1"))
    }

    @Test
    fun multiScreenChoiceSetsTheTiles() {
        openSettings("MultiScreen")
        // One choice stores both the mode flag and the tile count.
        compose.onNodeWithText("4 Screens").performClick()
        assertTrue(MultiScreenPreferences.getMultiScreenMode(context))
        assertEquals(4, MultiScreenPreferences.getMultiScreenCount(context))
    }
}
