/*
 * Adapts a navigation destination to a composable whose invoke renders SurveyScreen with the
 * stored controller and reads nothing from the back-stack entry.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class SurveyRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SurveyScreen(navController = navController)
    }
}
