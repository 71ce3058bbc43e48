/*
 * Reads the categoryId argument from the back-stack entry and renders DemoChannelsScreen with it
 * and the stored controller.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class DemoChannelsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Bundle.getInt returns 0 for a missing key, so -1 results only when the entry has no
        // arguments bundle at all.
        val categoryId = backStackEntry.arguments?.getInt("categoryId") ?: -1
        DemoChannelsScreen(navController = navController, categoryId = categoryId)
    }
}
