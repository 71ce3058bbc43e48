package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

/**
 * Reads the actor (JSON; Gson takes an id written 3 or 3.0) and the type of items to list from the
 * back stack entry.
 */
internal class ActorDetailsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val actor = Gson().fromJson(backStackEntry.arguments?.getString("actorJson"), Actor::class.java)
        val type = backStackEntry.arguments?.getString("type") ?: "movies"
        ActorDetailsScreen(navController = navController, actor = actor, type = type)
    }
}
