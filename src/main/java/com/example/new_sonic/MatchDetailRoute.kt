/*
 * Shows the match whose id arrives as a route argument, finding it among the sports view model's
 * current matches. A centered spinner shows until the match is found. Playing an item opens the
 * movie player with that item as URL-encoded JSON, and back pops the stack.
 */
package com.example.new_sonic

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

class MatchDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val matchId = backStackEntry.arguments?.getString("matchId") ?: ""
        val context = LocalContext.current
        // remember keeps one service and repository across recompositions, and the factory uses
        // them only when the view model is first created.
        val apiService: SportsApiService = remember { SportsApiService.create() }
        val repository: SportsRepository = remember { SportsRepository(apiService) }
        val viewModel: SportsViewModel = viewModel(factory = DiwanViewModelFactory(repository, context))
        val match: Match? = viewModel.matches.value.firstOrNull { it.id == matchId }
        if (match != null) MatchDetailsScreen(match = match, onPlay = { item ->
            navController.navigate("playMovie?item=" + Uri.encode(Gson().toJson(item)))
        }, onBack = {
            navController.popBackStack()
        }) else Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}
