/*
 * Plays a movie and a series episode from their details screens in Favorites, and checks the
 * stored progress after leaving. A rule ordered between the server and activity rules stores an
 * ads-remaining count of zero before launch. Once playback starts, the tests turn off Compose's
 * automatic clock. waitWithFrames and press then advance it by hand, because the player screen
 * never lets Compose idle. Playback is judged from the first PlayerView's ExoPlayer: its media
 * item URI against the server's paths, and isLoading.
 */
package com.example.new_sonic

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J16 a movie and J17 a series episode play from their details (Home's "Favorites" tile). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MoviesAndEpisodesTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    /**
     * Order 1 runs this after the server rule and before the activity rule launches the app.
     */
    @get:Rule(order = 1)
    val adsSeen = object : ExternalResource() {
        override fun before() = storeAdsRemaining(0)
    }

    @get:Rule(order = 2)
    val compose = mainActivityRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the first clickable node containing the text and fires its semantic OnClick directly,
     * without injecting a touch. hasClickAction skips plain labels with the same text.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0]
        .performSemanticsAction(SemanticsActions.OnClick)

    /**
     * This is null while no PlayerView exists, so callers can poll before the player is built.
     */
    private fun player() = views(compose.activity.window.decorView).firstOrNull()?.player

    private fun views(v: View): List<PlayerView> = (if (v is PlayerView) listOf(v) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())

    /** Frames move only when asked once the player shows (its screen never lets Compose idle). */
    private fun waitWithFrames(condition: () -> Boolean) = compose.waitFor {
        // With autoAdvance off, each poll moves the Compose clock 100 ms so frame-driven work
        // keeps running between checks.
        compose.mainClock.advanceTimeBy(100)
        condition()
    }

    /** Waits until ExoPlayer plays the server's [path] and the replacement server was asked for it. */
    private fun waitForPlaying(path: String) = waitWithFrames {
        // A null player makes both checks fail, so the wait keeps polling. isLoading must also be
        // false, not just the URI match.
        server.served(player()?.currentMediaItem?.localConfiguration?.uri?.toString(), path) && player()?.isLoading == false
    }

    private fun openDetails(type: String, id: String, name: String) {
        // Stores the id as a one-element set under the content key ("movies" or "series") that the
        // Favorites screen lists.
        prefs.edit().putStringSet(type, setOf(id)).commit()
        compose.waitFor { shows("Favorites") }
        compose.onNodeWithText("Favorites").performClick()
        compose.waitFor { shows(name) }
        click(name)
    }

    private fun press(keys: List<Key>) = keys.forEach { key ->
        compose.onRoot().performKeyInput { pressKey(key) }
        // After each key, five rounds of 100 ms advance both the Compose clock and the main
        // looper, 500 ms in all. Work posted to either runs before the next key.
        repeat(5) {
            compose.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    private fun leave(key: String) {
        // Back goes through the activity's dispatcher on the UI thread. The wait then polls with
        // frames until the progress key appears, since it is written after Back.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitWithFrames { prefs.contains(key) }
    }

    @Test
    fun aMoviePlaysFromItsSourceUrlAndLeavingSavesItsPosition() {
        openDetails("movies", "1001", "Desert Storm")
        compose.waitFor { shows("Play") }
        // The clock stops only now, after details have loaded with it running. From here every
        // wait must advance frames itself.
        compose.mainClock.autoAdvance = false
        click("Play")
        waitForPlaying("/stream/movies/1001.mp4")
        // ExoPlayer is driven on the UI thread; 42 000 ms is the position the saved value must
        // match.
        compose.runOnUiThread { player()!!.seekTo(42_000) }

        leave("movies_progress_1001")
        assertTrue(prefs.getInt("movies_progress_1001", -1) == 42_000)
    }

    @Test
    fun anEpisodePlaysTheOverlayPicksAnotherAndLeavingSavesItsProgress() {
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        openDetails("series", "2001", "The Long Road")
        compose.waitFor { shows("Old Debts") }
        compose.mainClock.autoAdvance = false
        click("Old Debts")
        // Old Debts plays as season 1's second episode.
        waitForPlaying("/stream/series/2001/s1e2.mp4")

        // A key shows the controls on Play/Pause; Left twice is the episodes button. The overlay
        // opens on the playing episode: Up, OK plays the first.
        press(listOf(Key.DirectionCenter, Key.DirectionLeft, Key.DirectionLeft, Key.DirectionCenter, Key.DirectionUp, Key.DirectionCenter))
        waitForPlaying("/stream/series/2001/s1e1.mp4")
        // Right shows season 2, Down its second episode.
        press(listOf(Key.DirectionCenter, Key.DirectionCenter, Key.DirectionRight, Key.DirectionDown, Key.DirectionCenter))
        waitForPlaying("/stream/series/2001/s2e2.mp4")
        // Right again shows season 3, which has no episodes yet: OK there plays nothing.
        press(listOf(Key.DirectionCenter, Key.DirectionCenter, Key.DirectionRight, Key.DirectionCenter))
        // Season 3 has no episodes, so the URI stays on s2e2 and the wait still passes.
        waitForPlaying("/stream/series/2001/s2e2.mp4")
        compose.runOnUiThread { player()!!.seekTo(7_000) }

        leave("progress_2001_s1_e1")
        assertTrue(prefs.getInt("progress_2001_s1_e1", -1) == 7_000)
        assertTrue(prefs.getLong("timestamp_2001_s1_e1", 0L) > 0L)
    }
}
