/*
 * UI tests of home after the start, the drawer's way to user info and logout, the home cache and
 * the device-identifier screen. The rules run in order: the server at 0, then both ad counters in
 * AdsPrefs set to 0 at 1, before the activity launches at 2, so no ad covers home. Assertions read
 * the recorded requests and the HomeCache and AppPrefs files that the app writes.
 */
package com.example.new_sonic

import android.content.Context
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** J7 and J23: home after the start, its drawer, user info and logout. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val adsSeen = object : ExternalResource() {
        // One argument sets both counters, since ad2 defaults to ad1.
        override fun before() = storeAdsRemaining(0)
    }

    @get:Rule(order = 2)
    val compose = mainActivityRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Unlike the helpers in the other tests, this matches in the merged tree.
     */
    private fun waitForText(text: String) = compose.waitFor {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeShowsItsTilesAndExpiryAfterTheStart() {
        waitForText("Live TV")
        for (label in listOf("Movies", "Series", "Kids", "Favorites", "Chatbot", "Survey", "Sports", "Special Services", "Netflix", "Spacetoon")) {
            compose.onNodeWithText(label).assertExists()
        }
        // The account check refuses, so the expiry is unknown, and home still loads.
        compose.onNodeWithText("Expires: Unknown").assertExists()
        // One user_info call, whose form field api_key carries the username.
        assertEquals("u7", server.requests("api.streaming.example", "/user_info").single().form("api_key"))
        val cache = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        // The loaded lists are cached as JSON strings: movie ids, and special services grouped by
        // type.
        assertTrue(cache.getString("moviesIds", "")!!.contains("90001"))
        assertTrue(cache.getString("specialServices", "")!!.contains("\"Movies\":[{"))
    }

    @Test
    fun drawerLeadsToUserInfoWhoseLogoutReturnsToLoginAndClearsTheLogin() {
        waitForText("Menu")
        compose.onNodeWithText("Menu").performClick()
        compose.waitFor { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Opening the drawer puts focus on a node, and Down then Enter picks the entry below it,
        // which leads to user info.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }

        waitForText("Username: u7")
        // The expected text is built with the same formatTimestamp, so the check follows its
        // format and time zone.
        compose.onNodeWithText("Expires: ${"1893456000".formatTimestamp()}").assertExists()
        compose.onNodeWithText("Demo account: No").assertExists()
        compose.onNodeWithText("Logout").performClick()
        compose.onNodeWithText("Yes").performClick()

        // A text field, the login form, is the sign that logout is done.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        assertNull(prefs.getString("username", null))
        assertNull(prefs.getString("exp_date", null))
        // An empty HomeCache shows that the home cache was cleared.
        assertTrue(context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun cachedHomeListsSkipTheLoaders() {
        // With all three id lists cached, home makes neither the main_page_movies call nor the
        // user_info call, and the expiry stays Unknown.
        context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE).edit()
            .putString("moviesIds", "[1]").putString("seriesIds", "[2]").putString("channelsIds", "[3]").commit()
        waitForText("Expires: Unknown")
        assertEquals(0, server.requests("api.streaming.example", "/main_page_movies").size)
        assertEquals(0, server.requests("api.streaming.example", "/user_info").size)
    }

    @Test
    fun macScreenShowsTheDeviceIdentifiers() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Replaces the activity's content with MACScreen alone, without navigating.
        compose.activityRule.scenario.onActivity { it.setContent { MACScreen() } }
        compose.onNodeWithText("a1b2c3d4").assertExists()
        compose.onNodeWithText("MAC Address").assertExists()
        // The expected MAC text comes from the same function through toString, so a null result is
        // looked for as "null".
        assertTrue(compose.onAllNodesWithText(getTvBoxMacAddress().toString()).fetchSemanticsNodes().isNotEmpty())
    }
}
