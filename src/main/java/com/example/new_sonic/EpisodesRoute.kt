package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EpisodesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // Bundle getters return 0 or false for absent keys, so these fallbacks apply only when the
        // entry has no arguments at all. A missing serieName still becomes an empty string.
        val serieId = it.arguments?.getInt("serieId") ?: 0
        val serieName = it.arguments?.getString("serieName") ?: ""
        val season = it.arguments?.getInt("season") ?: 0
        val currentEpisodeIndex = it.arguments?.getInt("episodeIndex") ?: 0
        val isSpacetoon = it.arguments?.getBoolean("spacetoon") ?: false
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
