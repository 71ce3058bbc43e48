/*
 * Shows a back control inside AdaptiveFocusableCard that pops the NavController back stack when
 * activated.
 */
package com.example.new_sonic

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController

@Composable
fun UserInfoBackCard(
    navController: NavController,
    isTV: Boolean
) {
    AdaptiveFocusableCard(isTV = isTV, onClick = { navController.popBackStack() }) {
        // The card and this IconButton both pop the back stack, so a press works whether it
        // reaches the card or the button.
        IconButton(onClick = { navController.popBackStack() }) {
            Icon(painterResource(R.drawable.backarrow), contentDescription = "Back", tint = Color.White)
        }
    }
}
