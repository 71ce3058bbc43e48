package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavController
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/** The provider's GIF over the whole screen, then the provider's categories in its place. */
@Composable
fun FullscreenGifScreen(navController: NavController) {
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    FullscreenGif(navController, arguments?.getString("gifPath"), arguments?.getString("providerName") ?: "", arguments?.getString("providerIcon"))
}

@Composable
fun FullscreenGifProviderScreen(navController: NavController) {
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    FullscreenGif(navController, arguments?.getString("gifPath"), arguments?.getString("providerName") ?: "", null)
}

@Composable
private fun FullscreenGif(navController: NavController, gifPath: String?, providerName: String, providerIcon: String?) {
    LaunchedEffect(Unit) {
        delay(3000)
        navController.popBackStack()
        navController.navigate("categories_screen/movies?watchProvider=$providerName" + (providerIcon?.let { "&providerIcon=$it" } ?: ""))
    }
    AsyncImage(
        // Home passes drawables by their resource id.
        model = gifPath?.toIntOrNull() ?: gifPath,
        contentDescription = providerName,
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentScale = ContentScale.Fit
    )
}
