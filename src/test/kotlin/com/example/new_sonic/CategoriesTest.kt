/*
 * Robolectric UI tests of the category browsers opened from the home tiles. They run in a
 * 1280x720dp configuration against ReplacementServerRule with a logged-in account. The helpers
 * match text in the unmerged tree, so a label inside a merged clickable card is still found. They
 * compare left edges to check the order within a row, and lastRequest decodes the JSON body of the
 * newest request to a path, so a test can check what the app sent. Prefs that a test depends on
 * are committed before the tap that opens the screen.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J9–J12: categories of movies, series, live TV and kids, watch providers by genre, their GIF. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class CategoriesTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /**
     * Counts every node in the unmerged tree whose text matches exactly.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun has(text: String) = count(text) > 0
    private fun waitForText(text: String) = compose.waitFor { has(text) }
    private fun tap(text: String) {
        waitForText(text)
        // Takes the first match, since the same text can appear in more than one place.
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performClick()
    }
    /**
     * Left edge in root coordinates: in a horizontal row, the smaller value is further left, so it
     * comes earlier.
     */
    private fun left(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot.left
    /**
     * Matches the clickable card holding the title, so the width is the card's and not the text's.
     */
    private fun cardWidth(title: String) =
        compose.onAllNodes(hasText(title) and hasClickAction())[0].fetchSemanticsNode().boundsInRoot.width
    /**
     * Back goes through the activity's dispatcher on the UI thread, just as a system back press
     * would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * last() throws if no request hit the path, and the !! fails if the request has no JSON body.
     */
    private fun lastRequest(path: String) = server.requests("api.streaming.example", path).last().json()!!

    /**
     * Movies, then the ACTION parent, then its Action Hits subcategory, waiting until one of its
     * items is shown.
     */
    private fun openActionHits() {
        tap("Movies")
        tap("ACTION")
        tap("Action Hits")
        waitForText("Iron Harbor")
    }

    @Test
    fun moviesShowParentCategoriesThenASubcategoryThenItsItems() {
        tap("Movies")
        waitForText("ACTION")
        // The category name is the failure message, so a failed check names the missing category.
        listOf("LAST VIEWED", "LAST ADDED", "DRAMA & COMEDY", "FAMILY").forEach { assertTrue(it, has(it)) }
        // Mature categories are left out while hide_mature_content is unset, as the code reads it.
        assertFalse(has("MATURE"))
        // "Last Viewed" comes first and is empty without progress.
        waitForText("No items found")
        tap("LAST ADDED")
        waitForText("Iron Harbor")
        tap("ACTION")
        tap("Action Hits")
        waitForText("Desert Storm")
        assertTrue(has("Iron Harbor"))
        // Read through Number because the decoded JSON number type is not fixed. The check is that
        // the request asked for the Action Hits category, 201.
        assertEquals(201, (lastRequest("/movies_by_category")["category_id"] as Number).toInt())
        // The background image of movie 1001 was fetched from the CDN host.
        compose.waitFor { server.requests("cdn.example", "/static/img/m1001_bg.png").isNotEmpty() }
        // A movie opens its details.
        tap("Desert Storm")
        compose.waitFor { server.requests("api.streaming.example", "/movie_info").isNotEmpty() }
        assertEquals(1001, (lastRequest("/movie_info")["movie_id"] as Number).toInt())
    }

    @Test
    fun gridSizeAndDisplayModeChangeTheLayout() {
        openActionHits()
        val small = cardWidth("Desert Storm")
        compose.onNodeWithContentDescription("Grid size").performClick()
        tap("Large")
        // Large must make the card over 1.5 times as wide: a card 200 wide must pass 300.
        compose.waitFor { cardWidth("Desert Storm") > small * 1.5f }

        compose.onNodeWithContentDescription("Grid size").performClick()
        tap("Carousel")
        // The Carousel choice is stored, and it is read back from DisplayModePreferences.
        assertEquals(DisplayMode.CAROUSEL, DisplayModePreferences.getDisplayMode(compose.activity))
        back()
        // Back returns to the subcategory list, where Thrillers is shown.
        waitForText("Thrillers")
    }

    @Test
    fun genreFilterAndRatingSortChangeTheGrid() {
        openActionHits()
        compose.onNodeWithContentDescription("Filter").performClick()
        tap("Thriller")
        compose.waitFor { !has("Iron Harbor") }
        assertTrue(has("Desert Storm"))

        compose.onNodeWithContentDescription("Filter").performClick()
        tap("All")
        waitForText("Iron Harbor")
        // In the default order Desert Storm is left of Iron Harbor. Sorting Ascending must swap
        // them, so Iron Harbor rates lower.
        assertTrue(left("Desert Storm") < left("Iron Harbor"))
        compose.onNodeWithContentDescription("Filter").performClick()
        tap("Ascending")
        compose.waitFor { left("Iron Harbor") < left("Desert Storm") }
    }

    @Test
    fun liveTvShowsChannelCategoriesAndTheirChannels() {
        tap("Live TV")
        tap("Football")
        waitForText("Goal TV")
        assertTrue(has("Sport Max"))
        assertFalse(has("ADULT"))
        // The request carries the logged-in username.
        assertEquals("u7", lastRequest("/channels_by_category")["username"])
        // A channel plays in the live player, which is handed the subcategory's channels.
        tap("Goal TV")
        // The player has taken over once the FOOTBALL heading is gone.
        compose.waitFor { !has("FOOTBALL") }
        val prefs = compose.activity.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)
        // The channels handed to the player are kept as one string under channel_items, which has
        // to name the other channel of the subcategory.
        assertTrue(prefs.getString("channel_items", "")!!.contains("Sport Max"))
    }

    @Test
    fun kidsShowTheKidsCategoriesInTheirRemoteOrder() {
        tap("Kids")
        waitForText("Cartoons")
        assertTrue(has("LIVE") && has("SERIES"))
        tap("MOVIES")
        waitForText("Comedy")
        // Animation comes before Comedy, in the order the server gave them.
        assertTrue(left("Animation") < left("Comedy"))
        tap("Animation")
        waitForText("Rocket Pals")
        assertTrue(has("Sky Pirates"))
    }

    @Test
    fun specialServiceShowsItsCategoriesInTheirRemoteOrder() {
        tap("Special Services")
        waitForText("Action Hits")
        tap("SERIES")
        waitForText("Turkish Series")
        assertTrue(left("Arabic Series") < left("Turkish Series"))
        tap("Turkish Series")
        waitForText("The Long Road")
    }

    @Test
    fun providerTileShowsItsGifThenItsCategories() {
        tap("Netflix")
        // First only the GIF shows: the home labels are gone, no category is shown yet, and a node
        // carries the provider's name as its content description. Then the categories appear.
        compose.waitFor { !has("Live TV") }
        assertFalse(has("MOVIES"))
        assertTrue(compose.onAllNodesWithContentDescription("Netflix").fetchSemanticsNodes().isNotEmpty())
        waitForText("MOVIES")
        assertEquals("Netflix", lastRequest("/genres_by_provider")["watch_provider"])
        back()
        waitForText("Live TV")
    }

    @Test
    fun watchProviderListsItsGenresWithALanguageFilter() {
        tap("Netflix")
        waitForText("Last Signal")
        assertTrue(has("Desert Storm"))
        tap("English")
        // The English filter drops Desert Storm and keeps Last Signal.
        compose.waitFor { !has("Desert Storm") }
        assertTrue(has("Last Signal"))
        tap("SERIES")
        waitForText("The Long Road")
        // Movie genres may still be answering, so look for the series request among them all.
        assertTrue(server.requests("api.streaming.example", "/items_by_genre_and_provider").any { it.json()!!["type"] == "series" })
    }

    @Test
    fun spacetoonShowsItsFeaturedRowThenAGenre() {
        tap("Spacetoon")
        waitForText("Star Rangers")
        // The featured row holds Sky Pirates once. Opening the genre by its content description
        // adds a second copy, and the request is made for this provider.
        assertEquals(1, count("Sky Pirates"))
        compose.onAllNodesWithContentDescription("مغامرات", useUnmergedTree = true)[0].performClick()
        compose.waitFor { count("Sky Pirates") == 2 }
        assertEquals("Spacetoon", lastRequest("/items_by_genre_and_provider")["watch_provider"])
    }

    @Test
    fun backClosesTheDrawerBeforeLeaving() {
        tap("Movies")
        waitForText("ACTION")
        // The number of clickable nodes rises while the drawer is open. The first back restores
        // the count and keeps ACTION on screen, so it closed only the drawer; the second back goes
        // to home.
        val clickables = { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size }
        val withoutDrawer = clickables()
        compose.onAllNodesWithContentDescription("Menu")[0].performClick()
        compose.waitFor { clickables() > withoutDrawer }
        back()
        compose.waitFor { clickables() == withoutDrawer }
        assertTrue(has("ACTION"))
        back()
        waitForText("Live TV")
    }

    @Test
    fun noBouquetIdsIsReported() {
        waitForText("Live TV")
        // Home is already shown, then the stored login is rewritten with no bouquets, so opening
        // Live TV reports the error.
        storeLogin(bouquets = emptyMap())
        tap("Live TV")
        waitForText("No bouquet IDs provided.")
    }

    @Test
    fun customCategoryOrderComesAfterLastViewed() {
        // Maps category ids to positions under "movies", 21 at 0 and 20 at 1. The asserts expect
        // DRAMA & COMEDY ahead of ACTION, with both after LAST VIEWED.
        prefs.edit().putString("custom_category_order", "{\"movies\": {\"21\": 0, \"20\": 1}}").commit()
        tap("Movies")
        waitForText("ACTION")
        assertTrue(left("LAST VIEWED") < left("DRAMA & COMEDY"))
        assertTrue(left("DRAMA & COMEDY") < left("ACTION"))
    }

    @Test
    fun matureCategoriesShowWhenTheFlagIsSet() {
        prefs.edit().putBoolean("hide_mature_content", true).commit()
        tap("Movies")
        waitForText("MATURE")
    }

    @Test
    fun lastViewedMoviesComeFromTheirProgressKeys() {
        // One movies_progress_<id> key is enough: movie 1003 is fetched by id and shown as last
        // viewed.
        prefs.edit().putInt("movies_progress_1003", 1200).commit()
        tap("Movies")
        waitForText("City of Glass")
        assertEquals(listOf(1003), (lastRequest("/movies_by_ids")["ids"] as List<*>).map { (it as Number).toInt() })
    }

    @Test
    fun lastViewedSeriesComeNewestFirstFromTheProgressKeys() {
        // Keys follow progress_<series>_s<season>_e<episode>, each with a timestamp. Series 2004,
        // at 500, is newer than 2001, at 100, so Palace Secrets must come before The Long Road.
        prefs.edit()
            .putInt("progress_2001_s1_e2", 300).putLong("timestamp_2001_s1_e2", 100)
            .putInt("progress_2004_s2_e1", 50).putLong("timestamp_2004_s2_e1", 500)
            .commit()
        tap("Series")
        waitForText("The Long Road")
        assertTrue(left("Palace Secrets") < left("The Long Road"))
        // Sorted, because only the set of ids is checked and not the order sent; the ids are
        // compared as doubles.
        assertEquals(listOf(2001.0, 2004.0), (lastRequest("/series_by_ids")["ids"] as List<*>).map { (it as Number).toDouble() }.sorted())
    }
}
