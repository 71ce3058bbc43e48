package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

// Sets up the channel player screen: derives the selected channel and the channel and
// category lists from the given maps, keeps the screen on while the player is shown,
// and hosts the player screen inside the theme.
@Composable
fun ComposePlayer(
    itemMap: HashMap<String, Any>?,
    category: String?,
    categoryId: Int?,
    itemsMap: ArrayList<HashMap<String, Any>>? = null,
    allItemsMap: ArrayList<HashMap<String, Any>>? = null,
    navController: NavController,
    context: Context? = LocalContext.current,
    showSideMenuOnInit: Boolean = false
) {
    val (favChannelIds, recChannelIds, recentChannelIds) = rememberCategoryIds()

    // Recomputed only when a different map instance is passed. A null map falls back to a
    // placeholder channel with id 999.
    val selectedChannel = remember(itemMap) {
        itemMap?.let { toChannelItem(it) }
            ?: ChannelItem(999, "Default Channel", null, "http://my.stream/def")
    }
    val items = remember(itemsMap) { itemsMap?.map { toChannelItem(it) } ?: emptyList() }
    val allCats = remember(allItemsMap) {
        allItemsMap?.map { toCategoryItem(it) } ?: emptyList()
    }

    // A null recent-id list becomes empty, so the player screen never receives null.
    val channelIdsList = remember(recentChannelIds) { recentChannelIds ?: emptyList() }


    // The cast throws when context is null or not an Activity, so this screen must be hosted
    // directly by an Activity.
    val window = remember { (context as Activity).window }

    // Keyed on Unit, so the flag is added once when the screen enters composition and all teardown
    // runs only when it leaves, not on recomposition.
    DisposableEffect(Unit) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Clear AudioManager flag
            AudioManager.isVlcPlaying = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Release through the shared reference before clearing it, because nulling it first
            // would leave the player unreleased.
            BackGroundService.player?.release()
            VideoCache.release()
            BackGroundService.player = null
            context?.let { it.stopService(Intent(it, BackGroundService::class.java)) }
            SpeechToTextManager.shutdown()
            clearVuiCommands()

            // Remove the Composable's key listener from the PlayerView
            BackGroundService.playerView?.let { ComposePlayerActivity.currentKeyListener?.let {
                listener -> it.setOnKeyListener(null, )
            } }
            ComposePlayerActivity.currentKeyListener = null
        }
    }

    val currentCategory = remember { mutableStateOf<String?>(null) }

    MaterialTheme {
        ComposePlayerScreen(
            selectedChannel = selectedChannel,
            items = items,
            category = category ?: "Unknown",
            categoryId = categoryId ?: 0,
            channelIdsList = channelIdsList,
            navController = navController,
            allCats = allCats,
            showSideMenuOnInit = showSideMenuOnInit
        )
    }
}
