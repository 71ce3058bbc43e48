/*
 * Turns the movie destination's JSON item argument into a string-keyed map and renders
 * ComposeMovies with it, logging the parsed map on every composition.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import android.util.Log

internal class MoviePlayerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val itemJson = backStackEntry.arguments?.getString("item")
        // A missing item argument or any exception thrown while parsing leaves an empty map, so
        // ComposeMovies always gets a map.
        val itemMap: HashMap<String, Any> = try {
            itemJson?.let {
                // The anonymous TypeToken subclass keeps the HashMap<String, Any> generic type at
                // runtime, so Gson builds that map type.
                Gson().fromJson<HashMap<String, Any>>(it, object : TypeToken<HashMap<String, Any>>() {}.type)
            } ?: hashMapOf()
        } catch (e: Exception) {
            hashMapOf()
        }
        Log.d("itemMap movie", "Parsed itemMap: $itemMap")
        ComposeMovies(itemMap = itemMap, navController = navController)
    }
}
