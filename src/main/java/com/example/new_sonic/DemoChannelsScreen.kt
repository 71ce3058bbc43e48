/*
 * Shows the channels of one category as a grid over a full-screen background, with a header row
 * holding a back button. When the screen first appears or `categoryId` changes, a coroutine fills
 * in the channel ids, fetches the items on the IO dispatcher and stores them in `items`. Setting
 * `items` recomposes the grid. A tapped item is passed, together with the full item list and
 * `categoryId`, to `navigateToChannelPlayer`.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DemoChannelsScreen(
    navController: NavController,
    categoryId: Int
) {
    // Kept across recompositions and empty at first, so the first fetch relies on `initFromPrefs`
    // to supply ids.
    var channelsIds by remember { mutableStateOf(listOf<Int>()) }

    val context = LocalContext.current
    // This is not remembered, so a new `ApiService` is built on every recomposition.
    val apiService = ApiService(context)

    var items by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val type = "channels"
    // Only the third value from `rememberCategoryIds()` is used here.
    val (_, _, channels) = rememberCategoryIds()

    // Falls back to the stored channel ids when none are set yet
    fun initFromPrefs() {
        if (channelsIds.isEmpty()) {
            channelsIds = channels
        }
    }

    // Keyed on `categoryId`, so a new id cancels any running fetch and starts again, while plain
    // recompositions do not refetch.
    LaunchedEffect(categoryId) {
        initFromPrefs()
        // The call runs on the IO dispatcher, and the result is assigned back in the effect's own
        // context.
        val result = withContext(Dispatchers.IO) {
            apiService.getItemsByCategory(type, categoryId, channelsIds)
        }
        items = result
        Log.d("DemoChannels", "Fetched items: $result")
        println("Fetched items: $result")
    }

    // `Box` stacks its children, so the image drawn first sits behind the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.home_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Text(text = "Channels", color = Color.White, fontSize = 20.sp)
            }
            // The grid receives the same `type` string that was used for the fetch.
            ItemsGrid(
                items = items,
                type = type,
                isTV = isTvDevice(context),
                onItemTap = { item ->
                    navigateToChannelPlayer(
                        navController,
                        item,
                        "Tunis",
                        items,
                        categoryId,
                        emptyList(),
                        context
                    )
                },
                gridSize = GridSize.MEDIUM
            )
        }
    }
}
