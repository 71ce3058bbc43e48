/*
 * Adapts a navigation destination to a composable that ignores its arguments and renders
 * FavoritesScreen with the controller captured at construction.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FavoritesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        FavoritesScreen(navController = navController)
    }
}
