/*
 * Adapts a navigation destination to a composable: invoke takes the animation scope and back-stack
 * entry and renders ChatbotScreen with the stored controller.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ChatbotRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ChatbotScreen(navController = navController)
    }
}
