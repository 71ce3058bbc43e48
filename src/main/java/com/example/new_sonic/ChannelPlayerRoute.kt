/*
 * Builds the channel player destination from navigation arguments. Flags and category values come
 * straight from the back stack entry. The item, the item list and the category list arrive as JSON
 * strings, and the two lists can fall back to private preferences. Each string is parsed with Gson
 * through its map type token. The results, which are null where absent or unparsable, go to
 * ComposePlayer along with the controller.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

class ChannelPlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        // The two keys read below supply the lists when route args lack them.
        val prefs = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)
        val gson = Gson()
        
        // Get parameters from backStackEntry
        val isFavoriteOrSearch = backStackEntry.arguments?.getBoolean("isFavoriteOrSearch") ?: false
        val showSideMenuOnInit = backStackEntry.arguments?.getBoolean("showSideMenuOnInit") ?: false
        val itemJson = backStackEntry.arguments?.getString("item")
        // If not provided by route args, fall back to SharedPreferences unless opened from favorites or search
        val itemsJson = backStackEntry.arguments?.getString("items") 
            ?: if (!isFavoriteOrSearch) {
                prefs.getString("channel_items", null)
            } else {
                null
            }
        val allItemsJson = backStackEntry.arguments?.getString("allItems")
            ?: if (!isFavoriteOrSearch) {
                prefs.getString("channel_all_categories", null)
            } else {
                null
            }

        val category = backStackEntry.arguments?.getString("category")
        // Bundle.getInt yields 0 for a missing key, so a route without categoryId gives 0, and
        // null appears only when there are no arguments at all.
        val categoryId = backStackEntry.arguments?.getInt("categoryId")

        // Parse JSON strings to maps; malformed JSON yields null
        val itemMap: HashMap<String, Any>? = itemJson?.let {
            try {
                gson.fromJson(it, ItemMapType().type)
            } catch (e: Exception) {
                null
            }
        }
        // Gson reads JSON numbers in Any values as Double, so an id of 5 comes back as 5.0.
        val itemsMap: ArrayList<HashMap<String, Any>>? = itemsJson?.let {
            try {
                gson.fromJson(it, ItemsMapType().type)
            } catch (e: Exception) {
                null
            }
        }
        val allItemsMap: ArrayList<HashMap<String, Any>>? = allItemsJson?.let {
            try {
                gson.fromJson(it, AllItemsMapType().type)
            } catch (e: Exception) {
                null
            }
        }

        ComposePlayer(
            itemMap = itemMap,
            category = category,
            categoryId = categoryId,
            itemsMap = itemsMap,
            allItemsMap = allItemsMap,
            navController = navController,
            showSideMenuOnInit = showSideMenuOnInit
        )
    }
}
