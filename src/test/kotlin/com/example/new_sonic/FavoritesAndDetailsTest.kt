/*
 * UI tests that seed favorites in AppPrefs, open Favorites from the home tile and follow on into
 * details screens. Each checks what is shown and the requests that ReplacementServerRule recorded.
 * Channel favorites are stored as a JSON array string of ids under channelsFavorite, while movie
 * and series favorites are string sets of ids under movies and series.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J18 Favorites, J13 item details, J14 an actor's filmography, from Home's "Favorites" tile. */
@RunWith(AndroidJUnit4::class)
class FavoritesAndDetailsTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * All three keys are written with commit on every call, so each test starts from exactly the
     * favorites it passes.
     */
    private fun openFavorites(channels: String = "[]", movies: Set<String> = emptySet(), series: Set<String> = emptySet()) {
        prefs.edit().putString("channelsFavorite", channels).putStringSet("movies", movies)
            .putStringSet("series", series).commit()
        compose.waitFor { shows("Favorites") }
        compose.onNodeWithText("Favorites").performClick()
    }

    /** Clicks the card or button showing the text, wherever the screen has scrolled. */
    private fun click(text: String) = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0]
        .performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun favoritesListTheStoredChannelsMoviesAndSeries() {
        openFavorites("[503]", setOf("1001"), setOf("2001"))
        compose.waitFor { shows("Sport Max") && shows("Desert Storm") && shows("The Long Road") }
        // The list loads movie 1001 through exactly one movie_info request.
        assertEquals(1001L, server.requests("api.streaming.example", "/movie_info").single().json()["movie_id"])
    }

    @Test
    fun movieDetailsShowTheCatalogueAndSwitchTheFavorite() {
        openFavorites(movies = setOf("1001"))
        compose.waitFor { shows("Desert Storm") }
        click("Desert Storm")
        compose.waitFor { shows("Remove from favorites") }
        // The details show the rating, 7.4, and Iron Harbor as a similar item.
        assertTrue(shows("7.4") && shows("Iron Harbor"))

        click("Remove from favorites")
        compose.waitFor { shows("Add to favorites") }
        // Removing the last favorite stores an empty set; the key stays.
        assertEquals(emptySet<String>(), prefs.getStringSet("movies", null))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on Favorites, the list is now empty.
        compose.waitFor { shows("No items in favorites") }
    }

    @Test
    fun seriesDetailsShowTheirSeasons() {
        openFavorites(series = setOf("2001"))
        compose.waitFor { shows("The Long Road") }
        click("The Long Road")
        compose.waitFor { shows("Season 2") }
        // Switching to Season 2 is not needed: its label, the episode titles and the harvest
        // episode all appear together.
        assertTrue(shows("The Return") && shows("Harvest"))
    }

    @Test
    fun anActorOfTheCastShowsTheirMovies() {
        openFavorites(movies = setOf("1001"))
        compose.waitFor { shows("Desert Storm") }
        click("Desert Storm")
        compose.waitFor { shows("Omar Haddad") }
        click("Omar Haddad")
        compose.waitFor { shows("Rocket Pals") }
        assertTrue(shows("Iron Harbor"))
        // Tapping the cast member asks for the movies of actor 1 and shows them.
        assertEquals(1L, server.requests("api.streaming.example", "/actor_movies").single().json()["actor_id"])
    }

    @Test
    fun aSimilarItemOpensItsOwnDetails() {
        // The details map comes from Gson, so the similar item's id is 1007.0 before the route.
        openFavorites(movies = setOf("1001"))
        compose.waitFor { shows("Desert Storm") }
        click("Desert Storm")
        compose.waitFor { shows("Iron Harbor") }
        click("Iron Harbor")
        // The first details request was for 1001, so any() looks for the later request for 1007.
        compose.waitFor { server.requests("api.streaming.example", "/movie_info").any { it.json()["movie_id"] == 1007L } }
    }

    @Test
    fun aChannelWhoseLookupFailsIsLeftOut() {
        // Two ids are stored and lookup of 999 fails. The total still reads 2, while no
        // placeholder card is shown for the failed one.
        openFavorites("[503, 999]")
        compose.waitFor { shows("Sport Max") }
        assertTrue(shows("Total: 2") && !shows("Unknown Channel"))
    }

    @Test
    fun emptyFavoritesShowTheEmptyState() {
        openFavorites()
        // With no channels, movies or series stored, the screen shows the empty state.
        compose.waitFor { shows("No items in favorites") }
    }
}
