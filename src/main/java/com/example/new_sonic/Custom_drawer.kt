/*
 * Builds a 100 dp wide side menu with a close button, a user-info entry and, unless the stored
 * demo flag is set, a settings entry. CustomDrawer reads that flag from shared preferences,
 * creates one FocusRequester per possible entry, and moves focus to the close button shortly after
 * the drawer first appears. Each entry goes through AdaptiveFocusableCard with the isTV flag and a
 * click action; the menu entries call navController.navigate with a route string.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import kotlinx.coroutines.delay

@Composable
fun CustomDrawer(onClose: () -> Unit, navController: NavController, isTV: Boolean,   onSettingsUpdated: (() -> Unit)? = null) {

    val ctx = LocalContext.current
    // Read on every recomposition rather than remembered, so a changed demo flag shows up the next
    // time the drawer recomposes; a missing key counts as false.
    val prefs = ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val demo = prefs.getBoolean("demo", false)

    
    // Fixed at three to match close, user and settings; in demo mode the third requester is
    // created but never attached.
    val menuItemCount = 3 
    val focusRequesters = remember { List(menuItemCount) { FocusRequester() } }

    // Keyed on Unit, so it runs once each time the drawer enters composition; the delay lets the
    // close card attach focusRequesters[0] first, since requesting focus through an unattached
    // requester throws.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequesters[0].requestFocus() 
    }
    
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(100.dp)
            .background(Color(0xFF071934))
            .padding(vertical = 30.dp)
            .onKeyEvent { keyEvent ->
                when (keyEvent.key) {
                    // Both arrow branches return false, so up and down events are not consumed and
                    // default focus movement between the cards handles them.
                    Key.DirectionUp -> {
                        
                        false
                    }
                    Key.DirectionDown -> {
                        
                        false
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        
        // Both the card and the inner IconButton call onClose, so activating either one closes the
        // drawer.
        AdaptiveFocusableCard(
            modifier = Modifier.focusRequester(focusRequesters[0]),
            onClick = onClose,
            isTV = isTV
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                Icon(painterResource(R.drawable.cross_icon), null, Modifier.size(28.dp), tint = Color.White)
            }
        }

        Spacer(Modifier.height(35.dp))

        
        DrawerItem(
            icon = painterResource(R.drawable.user_icon),
            isTV = isTV,
            onClick = { navController.navigate("user_info") },
            focusRequester = focusRequesters[1]
        )

        Spacer(Modifier.height(30.dp))

        // Only the settings entry is hidden in demo mode; the 30 dp spacer above it stays either
        // way.
        if (demo==false){
            DrawerItem(
                icon = painterResource(R.drawable.settings_icon),
                isTV = isTV,
                onClick = { navController.navigate("settings") },
                focusRequester = focusRequesters[2]
            )
        }

    }
}

/**
 * Shows a 30 dp white icon centred in a 50 dp box inside a focusable card; the caller passes in
 * the FocusRequester so it can direct focus to this entry.
 */
@Composable
fun DrawerItem(
    icon: Painter,
    isTV: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester
) {

    AdaptiveFocusableCard(
        modifier = Modifier.focusRequester(focusRequester),
        onClick = onClick,
        isTV = isTV
    ) {
        Box(
            modifier = Modifier
                .size(50.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White
            )
        }
    }
}
