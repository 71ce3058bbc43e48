/*
 * Drives the app's main activity on a 960x540 screen through remote-control key presses. It checks
 * what the server rule logged and what the player views hold. openChannel sets television mode,
 * stores two favorite ids and clicks through Favorites to a channel until a player is found; every
 * later helper assumes that screen. key sends one press and waits for idle. bottomOverlay closes
 * the side menu to leave the overlay, and overlayButton counts Left presses from Menu. Tests clear
 * the request log between steps so a wait can only pass on a request sent after the clear.
 */
package com.example.new_sonic

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.videolan.libvlc.util.VLCVideoLayout

/** J15: a live channel tapped in Favorites plays full screen, with its remote keys and overlays (a TV). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class LivePlayerTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before the activity rule at order 1
     * launches the app, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    /**
     * Tests reach the activity, its window and the semantics tree through this rule.
     */
    @get:Rule(order = 1)
    val compose = mainActivityRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same preference file the tests seed favorites into and read toggled favorites back from.
     */
    private val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /**
     * Matches substrings in the unmerged tree, so text inside merged cards and longer labels
     * counts. It returns a Boolean rather than asserting, so it can sit inside waitFor conditions.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Walks the classic view tree depth-first from the decor view, root included, and collects
     * every instance of the class. Compose semantics cannot see embedded Android views such as
     * PlayerView, so tests find them this way. For example, a decor view holding one PlayerView
     * two levels down yields a one-element list.
     */
    private fun <T : View> views(type: Class<T>, v: View = compose.activity.window.decorView): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { views(type, v.getChildAt(it)) } else emptyList())

    /**
     * Delegates to the file-level playing with the current window's decor view; openChannel treats
     * any non-null result as the player being up.
     */
    private fun playing() = playing(compose.activity.window.decorView)

    /** Home → Favorites → the channel's card, on a TV, as the app goes there. */
    private fun openChannel(name: String = "News One HD") {
        // Television mode is set on the shadowed UiModeManager before any navigation, so the
        // screens opened below see a TV.
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // commit writes synchronously, so the Favorites list finds both ids as soon as it loads.
        // The value is an array of the two channel ids in zapping order.
        prefs.edit().putString("channelsFavorite", "[501, 502]").commit()
        compose.waitFor { shows("Favorites") }
        compose.onNodeWithText("Favorites").performClick()
        compose.waitFor { shows(name) }
        compose.onNodeWithText(name).performClick()
        compose.waitFor { playing() != null }
    }

    /**
     * waitForIdle after each press lets the recompositions and focus moves it causes settle before
     * the next key.
     */
    private fun key(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    /** The side menu takes OK only after its opening guard of 300 ms. */
    private fun pass(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** Presses OK on the bottom overlay's button [index] (0 Player .. 4 Menu); the highlight starts on Menu. */
    private fun overlayButton(index: Int) {
        // The highlight starts on Menu at index 4, so 4 − index Left presses reach the target.
        // Index 1 (aspect) needs three presses; index 4 needs none.
        repeat(4 - index) { key(Key.DirectionLeft) }
        key(Key.DirectionCenter)
    }

    private fun bottomOverlay() {
        // OK opens the side menu, whose channel list shows World 24. The 400 ms pass clears the
        // 300 ms guard, and Back then closes only the menu. The overlay's EPG content description
        // marks it as showing.
        key(Key.DirectionCenter)
        compose.waitFor { shows("World 24") }
        pass(400)
        key(Key.Back)
        compose.waitFor { compose.onAllNodes(hasContentDescription("EPG")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aChannelPlaysFullScreenFromItsSourceUrl() {
        openChannel()
        // Waits on the server's served check for the player against channel 501's live path;
        // waitFor polls until it holds.
        compose.waitFor { server.served(playing(), "/stream/live/501.ts") }
        compose.waitFor { server.requests("api.backend.example", "/get_epg").isNotEmpty() }
        // last() takes the newest EPG request in case several were sent. The expected id is a Long
        // because that is how the parsed request body holds channel_id.
        assertEquals(501L, server.requests("api.backend.example", "/get_epg").last().json()["channel_id"])
    }

    @Test
    fun okOpensTheSideMenuWhereDownAndOkPlayTheNextChannelWithItsEpg() {
        openChannel()
        key(Key.DirectionCenter)
        compose.waitFor { shows("World 24") }
        pass(400)
        // Down moves the menu's highlight from 501 to the next favorite, and OK plays it.
        key(Key.DirectionDown)
        key(Key.DirectionCenter)
        compose.waitFor { server.served(playing(), "/stream/live/502.ts") }
        // The bottom overlay: channel number 2 and the server's now/next for channel 502.
        compose.waitFor { shows("World Report") || shows("Markets") || shows("Documentary Hour") }
        // 502 is the second stored favorite, so the overlay's channel number reads 2.
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun upAndDownZapToTheNextAndPreviousChannel() {
        openChannel()
        // Up zaps forward in the favorites order: 501 → 502. Down then steps back to 501.
        key(Key.DirectionUp)
        compose.waitFor { server.served(playing(), "/stream/live/502.ts") }
        key(Key.Back)
        // Dropping the earlier 501 request means the wait below passes only on a new request made
        // after Down.
        server.server.clearRequests()
        key(Key.DirectionDown)
        compose.waitFor { server.served(playing(), "/stream/live/501.ts") }
    }

    @Test
    fun theEpgButtonOpensTheServersFullEpg() {
        openChannel()
        bottomOverlay()
        // Index 3 is the EPG button: one Left press from Menu.
        overlayButton(3)
        compose.waitFor { shows("Full EPG") }
        // Channel 501's programmes from the server, each with its description.
        assertTrue(compose.onAllNodes(hasText("on News One HD.", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size > 1)
    }

    @Test
    fun aspectCyclesOriginalFitAndFill() {
        openChannel()
        bottomOverlay()
        // single() also fails the test unless exactly one PlayerView exists.
        val view = views(PlayerView::class.java).single()
        // The first OK, from overlayButton, already sets Original, so the loop presses OK itself
        // only for Fit and Fill. Note that Original maps to RESIZE_MODE_ZOOM.
        overlayButton(1)
        for ((name, mode) in listOf("Original" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "Fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT, "Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL)) {
            if (name != "Original") key(Key.DirectionCenter)
            // Each step is checked twice: by the latest toast's text and by the view's actual
            // resizeMode.
            assertEquals("Aspect Ratio: $name", ShadowToast.getTextOfLatestToast())
            assertEquals(mode, view.resizeMode)
        }
    }

    @Test
    fun switchingToVlcAndBackIsStoredAndKeepsPlayingTheChannel() {
        openChannel()
        bottomOverlay()
        // Index 0 is the player button, four Left presses from Menu; it lists the other player to
        // switch to.
        overlayButton(0)
        compose.waitFor { shows("VLC Player") }
        // Clearing the log ties the request checked below to the VLC layout rather than to
        // ExoPlayer's earlier one.
        server.server.clearRequests()
        compose.onNodeWithText("VLC Player").performClick()
        // The VLC layout appearing in the view tree shows that the player screen swapped engines.
        compose.waitFor { views(VLCVideoLayout::class.java).isNotEmpty() }
        // The VLC stand-in opens the URL it is handed: the server's.
        compose.waitFor { server.requests("cdn.example", "/stream/live/501.ts").isNotEmpty() }
        assertEquals(PlayerType.VLC_PLAYER, PlayerPreferences.getPlayerTypeForChannels(context))
        // Waits for the overlay to go, so the next bottomOverlay starts its OK from a screen
        // without it.
        compose.waitFor { compose.onAllNodes(hasContentDescription("EPG")).fetchSemanticsNodes().isEmpty() }

        bottomOverlay()
        overlayButton(0)
        compose.waitFor { shows("ExoPlayer") }
        compose.onNodeWithText("ExoPlayer").performClick()
        compose.waitFor { server.served(playing(), "/stream/live/501.ts") }
        assertEquals(PlayerType.EXO_PLAYER, PlayerPreferences.getPlayerTypeForChannels(context))
    }

    @Test
    fun aLongPressInTheSideMenuTogglesTheFavoriteThatFavoritesLists() {
        openChannel()
        key(Key.DirectionCenter)
        compose.waitFor { shows("World 24") }
        pass(400)
        key(Key.DirectionDown)
        // A separate keyDown and keyUp with 700 ms of main-looper time between them make a long
        // press on the highlighted channel, 502.
        compose.onRoot().performKeyInput { keyDown(Key.DirectionCenter) }
        pass(700)
        compose.onRoot().performKeyInput { keyUp(Key.DirectionCenter) }
        compose.waitForIdle()
        // Only 502 was toggled off, so 501 is left. It is written back as an array of strings,
        // unlike the numeric seed.
        assertEquals("[\"501\"]", prefs.getString("channelsFavorite", null))

        // Back steps out: side menu, bottom overlay, nothing shown, then the player is left.
        repeat(3) { key(Key.Back) }
        // Favorites now counts one channel. World 24 being absent confirms that the side menu is
        // gone too.
        compose.waitFor { shows("Total: 1") }
        assertEquals(false, shows("World 24"))
    }

    @Test
    fun multiScreenShowsTwoTilesWithTheChannelInTheFirst() {
        // Two tiles are set before opening the channel, so the player screen is built in
        // multi-screen mode.
        MultiScreenPreferences.setMultiScreen(context, true, 2)
        openChannel()
        compose.waitFor { server.served(playing(), "/stream/live/501.ts") }
        // Only the first tile holds a PlayerView; the second shows its empty-tile text.
        assertEquals(1, views(PlayerView::class.java).size)
        compose.onNodeWithText("No channel selected").assertExists()
    }

    @Test
    fun leftAndRightInASideMenuWithoutCategoriesKeepItsChannels() {
        openChannel()
        key(Key.DirectionCenter)
        compose.waitFor { shows("World 24") }
        // With no categories, Right and Left must neither close the player nor swap the list. The
        // menu still shows World 24 under Favorites.
        key(Key.DirectionRight)
        key(Key.DirectionLeft)
        assertNotNull(playing())
        assertEquals(true, shows("World 24") && shows("Favorites"))
    }

    @Test
    fun rightInTheSideMenuOfALiveTvChannelLoadsTheNextCategorysChannelsFromTheServer() {
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Takes the Live TV path instead of Favorites: tile, category group, category, channel.
        for (text in listOf("Live TV", "NEWS", "Arabic News", "News One HD")) {
            compose.waitFor { shows(text) }
            // [0] picks the first node when a label appears more than once on screen.
            compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()
        }
        compose.waitFor { server.served(playing(), "/stream/live/501.ts") }
        key(Key.DirectionCenter)
        compose.waitFor { shows("Arabic News") }
        // The 400 ms pass clears the side menu's opening guard before Right.
        pass(400)
        key(Key.DirectionRight)
        compose.waitFor { shows("World 24") }
        // Right asks the server for the next category's channels; the last such request names
        // category 102.
        assertEquals(102L, server.requests("api.backend.example", "/channels_by_category").last().json()["category_id"])
    }
}
