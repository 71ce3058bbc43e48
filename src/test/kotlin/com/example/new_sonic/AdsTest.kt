/*
 * Robolectric UI tests of the ad overlay shown over home, served by ReplacementServerRule. They
 * check the per-ad counters that the app keeps in AdsPrefs, under ad_remaining_<id>. The server
 * rule has order 0, so it is running before mainActivityRule launches the activity.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Stores the AdsPrefs counters of the ads server's ads (ids 1 and 2), e.g. 0 to keep ads out of a test. */
fun storeAdsRemaining(ad1: Int, ad2: Int = ad1) {
    // commit writes synchronously, so the counters are stored before this returns.
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE).edit()
        .putInt("ad_remaining_1", ad1).putInt("ad_remaining_2", ad2).commit()
}

/** J8: the ads server's ads over home, one after another, each at most display_times times. */
@RunWith(AndroidJUnit4::class)
class AdsTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    /**
     * Reads are made with a default of -1, so a missing key fails differently from a counter that
     * reached 0.
     */
    private val adsPrefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE)

    /**
     * An ad counts as shown while any node has the "Close" content description.
     */
    private fun adShown() = compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun adsShowOverHomeOneAfterAnother() {
        compose.waitFor { adShown() }
        compose.waitFor { server.requests("cdn.example", "/static/ads/ad1.png").isNotEmpty() }
        compose.onNodeWithContentDescription("Ad").performClick()
        // After a click on the first ad its counter reads 1, and a second ad is still up. Closing
        // that one leaves its counter at 0.
        assertEquals(1, adsPrefs.getInt("ad_remaining_1", -1))
        assertTrue(adShown())
        compose.onNodeWithContentDescription("Close").performClick()
        assertEquals(0, adsPrefs.getInt("ad_remaining_2", -1))
        compose.waitFor { !adShown() }
        // Both ads come from a single fetch of the ads list.
        assertEquals(1, server.requests("ads.example", "/getAdsForApp").size)
    }

    @Test
    fun usedUpAdDoesNotShowAgain() {
        // With counters 0 and 1, ad 1 is used up, so the ad shown is ad 2.
        storeAdsRemaining(0, 1)
        compose.waitFor { adShown() }
        compose.onNodeWithContentDescription("Close").performClick()
        assertEquals(0, adsPrefs.getInt("ad_remaining_2", -1))
        compose.waitFor { !adShown() }
        assertEquals(0, adsPrefs.getInt("ad_remaining_1", -1))
    }

    @Test
    fun adLeavesAfterItsDuration() {
        // With counters 1 and 0, only ad 1 shows. No one taps it, yet it goes away and its counter
        // still drops to 0.
        storeAdsRemaining(1, 0)
        compose.waitFor { adShown() }
        compose.waitFor { !adShown() }
        assertEquals(0, adsPrefs.getInt("ad_remaining_1", -1))
    }
}
