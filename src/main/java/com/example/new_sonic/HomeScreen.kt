package com.example.new_sonic

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A home tile: its label, its drawable and the route it opens. */
private class HomeTileItem(val label: String, val icon: Int, val route: String)

/** A watch provider's tile: the fullscreen GIF first, then its categories (Spacetoon has its own GIF screen). */
private fun providerTile(name: String, icon: Int, gif: Int = icon) = HomeTileItem(
    name, icon,
    if (name == "Spacetoon") "fullscreen_gif/$gif/${Uri.encode(name)}" else "fullscreen_gif/$gif/${Uri.encode(name)}/$icon"
)

private val mainTiles = listOf(
    HomeTileItem("Live TV", R.drawable.tv_icon, "categories_screen/channels"),
    HomeTileItem("Movies", R.drawable.movies_icon, "categories_screen/movies"),
    HomeTileItem("Series", R.drawable.series_icon, "categories_screen/series"),
    HomeTileItem("Kids", R.drawable.kids_icon, "categories_screen/kids"),
    HomeTileItem("Favorites", R.drawable.favorite_icon, "favorite"),
    HomeTileItem("Chatbot", R.drawable.ic_chatbot, "chatbot"),
    HomeTileItem("Survey", R.drawable.ic_survey, "survey"),
    HomeTileItem("Sports", R.drawable.diwan_home, "diwan")
)

private val providerTiles = listOf(
    providerTile("Netflix", R.drawable.netflix_icon, R.drawable.netflix_icon_trans),
    providerTile("Disney", R.drawable.disney_icon, R.drawable.disney_icon_trans),
    providerTile("Amazon", R.drawable.amazon_icon, R.drawable.amazon_icon_trans),
    providerTile("Apple TV", R.drawable.apple_tv_icon, R.drawable.apple_tv_icon_trans),
    providerTile("Apple TV+", R.drawable.apple_tv_plus_icon),
    providerTile("Shahed", R.drawable.shahed_icon, R.drawable.shahed_icon_trans),
    providerTile("Paramount", R.drawable.paramount_icon),
    providerTile("Crave", R.drawable.crave_icon),
    providerTile("Cineplex", R.drawable.cineplex_icon),
    providerTile("AMC", R.drawable.amc_icon),
    providerTile("Google Play", R.drawable.google_play_icon),
    providerTile("Spacetoon", R.drawable.spacetoon_icon, R.drawable.spacetoonback)
)

/**
 * The home screen: a progress bar while HomeViewModel loads, then the expiry, the "Menu" button
 * that opens CustomDrawer, and the tiles (features, special services, watch providers); the ads
 * server's ads show over it one after another.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val viewModel: HomeViewModel = viewModel()
    val isTV = remember { isTvDevice(context) }
    var showDrawer by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val demo = remember { context.getSharedPreferences("AppPrefs", android.content.Context.MODE_PRIVATE).getBoolean("demo", false) }

    LaunchedEffect(Unit) {
        viewModel.loadData(apiService, context)
        viewModel.fetchAds(context)
    }

    // The drawer opens beside the home content, so the D-pad moves within it.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF071934))
    ) {
        if (showDrawer) {
            CustomDrawer(onClose = { showDrawer = false }, navController = navController, isTV = isTV)
        }
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
        if (viewModel.isLoading) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.logo), null, Modifier.size(120.dp))
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(progress = { viewModel.progress }, modifier = Modifier.width(200.dp))
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AdaptiveFocusableCard(onClick = { showDrawer = true }, isTV = isTV) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.menu), "Menu", Modifier.size(24.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Menu", color = Color.White)
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Text("Expires: ${viewModel.expDate.ifEmpty { "Unknown" }}", color = Color.LightGray, fontSize = 14.sp)
                }
                Spacer(Modifier.height(16.dp))
                // A demo account's Live TV opens the fixed channel grid of its first channels category.
                HomeTiles(mainTiles, isTV) { tile ->
                    if (demo && tile.label == "Live TV") scope.launch {
                        apiService.getParentCategories("channels", ids = enabledBouquetIds(context)).firstOrNull()
                            ?.let { navController.navigate("demo_channels/${idText(it["id"])}") }
                    } else navController.navigate(tile.route)
                }
                if (viewModel.specialServices.isNotEmpty()) {
                    HomeTiles(viewModel.specialServices.map { service ->
                        HomeTileItem(
                            "Special Services", R.drawable.more_icon,
                            "categories_screen/special_service?specialService=${Uri.encode(JSONObject(service).toString())}"
                        )
                    }, isTV) { navController.navigate(it.route) }
                }
                HomeTiles(providerTiles, isTV) { navController.navigate(it.route) }
            }
        }
        }
    }

    if (viewModel.showAdsOverlay) {
        viewModel.getCurrentAd()?.let { ad ->
            AdsOverlay(ad, onDismiss = { viewModel.onAdDismissed(context) }, onClick = { viewModel.onAdClicked(context) })
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HomeTiles(tiles: List<HomeTileItem>, isTV: Boolean, onClick: (HomeTileItem) -> Unit) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        tiles.forEach { tile ->
            AdaptiveFocusableCard(
                modifier = Modifier
                    .width(68.dp)
                    .background(Color(0xFF0D2A52)),
                onClick = { onClick(tile) },
                isTV = isTV
            ) {
                Column(
                    modifier = Modifier.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(painterResource(tile.icon), null, Modifier.size(40.dp))
                    Text(tile.label, color = Color.White, fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
