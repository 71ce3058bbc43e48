/*
 * Wraps the settings back button in an adaptive focusable card; clicking the card pops one entry
 * off the navigation back stack.
 */
package com.example.new_sonic

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun SettingsBackCard(
    navController: NavController,
    isTV: Boolean
) {
    AdaptiveFocusableCard(
        onClick = { navController.popBackStack() },
        isTV = isTV,
        content = {
            SettingsBackButton(navController = navController)
        }
    )
}
