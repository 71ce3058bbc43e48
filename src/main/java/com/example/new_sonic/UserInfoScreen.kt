/*
 * Shows the account values that the login left in the AppPrefs SharedPreferences and lets the user
 * log out. The values are read straight from prefs on each composition; nothing observes them, so
 * a change elsewhere shows only after a recomposition. Logout takes two steps: showDialog is
 * handed to LogoutButtonContent, and the dialog shows while it is true. Only the dialog's Yes
 * removes the login keys, clears the home view model's cache and opens login with the whole back
 * stack dropped.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/**
 * The account as the login stored it (username, activation code, expiry, demo flag), and a logout
 * that, once confirmed, clears it and the home cache and goes back to login.
 */
@Composable
fun UserInfoScreen(navController: NavController) {
    val context = LocalContext.current
    // Remembered, so the TV check runs once for as long as this screen stays composed.
    val isTV = remember { isTvDevice(context) }
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Scoped to the "home" back stack entry, so this is the same HomeViewModel instance that home
    // uses, and clearCache acts on its cache. NavController.getBackStackEntry throws if no "home"
    // entry is on the back stack, so this screen must be reached from home.
    val homeViewModel: HomeViewModel = viewModel(remember { navController.getBackStackEntry("home") })
    val showDialog = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF071934))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        UserInfoBackCard(navController, isTV)
        // A key that is absent shows "-".
        Text("Username: ${prefs.getString("username", null) ?: "-"}", color = Color.White, fontSize = 18.sp)
        Text("Activation code: ${prefs.getString("activation_code", null) ?: "-"}", color = Color.White, fontSize = 18.sp)
        // formatTimestamp is called even on a null exp_date, and any null it returns shows as
        // "Unknown".
        Text("Expires: ${prefs.getString("exp_date", null).formatTimestamp() ?: "Unknown"}", color = Color.White, fontSize = 18.sp)
        // A missing demo flag reads as false, so it shows "No".
        Text("Demo account: ${if (prefs.getBoolean("demo", false)) "Yes" else "No"}", color = Color.White, fontSize = 18.sp)
        LogoutButtonContent(isTV, showDialog)
    }

    // Placed outside the Column, so the dialog overlays the whole screen instead of taking a slot
    // in the list.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            text = { Text("Do you want to log out?") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    prefs.edit()
                        .remove("username").remove("password").remove("exp_date").remove("user_id")
                        .remove("activation_code").remove("bouquet_ids").remove("bouquet_names")
                        .remove("id_bool_map").remove("demo")
                        .apply()
                    homeViewModel.clearCache(context)
                    navController.navigate("login") {
                        // Popping up to the graph's own id, inclusive, empties the back stack.
                        // Back from login then leaves the app instead of returning to screens of
                        // the account that was just removed.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }) { Text("Yes") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text("Cancel") }
            }
        )
    }
}
