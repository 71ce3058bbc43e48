/*
 * Reads an episode list's arguments from the back-stack entry and passes them, with the stored
 * controller, to ComposeEpisodes, keeping no state of its own.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EpisodesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // When the arguments bundle is null every value takes its fallback; when only a key is
        // missing, Bundle still returns 0, null or false, so only serieName's "" fallback applies
        // then.
        val serieId = backStackEntry.arguments?.getInt("serieId") ?: 0
        val serieName = backStackEntry.arguments?.getString("serieName") ?: ""
        val season = backStackEntry.arguments?.getInt("season") ?: 0
        val currentEpisodeIndex = backStackEntry.arguments?.getInt("episodeIndex") ?: 0
        val isSpacetoon = backStackEntry.arguments?.getBoolean("spacetoon") ?: false
        ComposeEpisodes(
            serieId = serieId,
            serieName = serieName,
            season = season,
            currentEpisodeIndex = currentEpisodeIndex,
            navController = navController,
            isSpacetoon = isSpacetoon
        )
    }
}
