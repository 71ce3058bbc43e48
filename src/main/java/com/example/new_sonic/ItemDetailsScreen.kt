/*
 * Shows the details page of one movie or series and lets the user play it, mark it as a favorite,
 * open an episode, an actor or a similar item. ItemDetailsScreen reads the route arguments once
 * and fetches a details map from ApiService inside a LaunchedEffect. It then shows a spinner, an
 * error with retry, or ItemDetailsContent, depending on the loading flag and whether the map is
 * empty. ItemDetailsContent turns the map into a MediaItem for the header and the similar row, and
 * reads seasons and cast straight from the map through mapsOf. Its buttons navigate to the
 * playSerie, playMovie and actor_details routes, and the favorite state is kept in an AppPrefs
 * StringSet per item type through favoriteIds and toggleFavorite.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Details of a movie or a series (route `item_details/{itemId}/{itemType}?…`): poster, rating and
 * description, Play, the favorite switch, the seasons of a series, the cast and similar items.
 */
@Composable
fun ItemDetailsScreen(navController: NavController) {
    val context = LocalContext.current
    // Remembered, so the device check runs once for this screen rather than on every
    // recomposition.
    val isTV = remember { isTvDevice(context) }
    // One ApiService serves the first load and every retry.
    val apiService = remember { ApiService(context) }
    // Only the movie and series id lists are passed to the details calls; the third list is not
    // needed here.
    val (moviesIds, seriesIds, _) = rememberCategoryIds()
    // Read once: while the next screen animates in, the controller's current entry is already its.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // Bundle.getInt gives 0 for an absent key, so the ?: fallback only applies when there are no
    // arguments at all.
    val itemId = arguments?.getInt("itemId") ?: 0
    val itemType = arguments?.getString("itemType") ?: "movies"
    val fromTmdb = arguments?.getBoolean("fromTmdb") ?: false
    // An unknown season comes as null or "", an unknown episode as -1.
    val lastWatchedSeason = arguments?.getString("lastWatchedSeason")?.toIntOrNull()
    val lastWatchedEpisode = arguments?.getInt("lastWatchedEpisode") ?: -1
    val spacetoon = arguments?.getBoolean("spacetoon") ?: false

    // Stays empty until a load finishes; an empty map after loading is what selects the error
    // view.
    var details by remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    // Starts true so the first composition triggers the fetch.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on the loading flag too, so the retry of a failed load fetches again.
    LaunchedEffect(itemId, isLoading) {
        // Setting isLoading to false relaunches this effect, and this guard makes that relaunch do
        // nothing.
        if (!isLoading) return@LaunchedEffect
        // Any itemType other than "series" is loaded as a movie.
        details = if (itemType == "series") {
            apiService.getSeriesDetails(itemId, seriesIds, fromTmdb)
        } else {
            apiService.getMovieDetails(itemId, moviesIds, fromTmdb)
        }
        isLoading = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF121212), Color(0xFF000000))))
    ) {
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.Red)
            }
        } else if (details.isEmpty()) {
            // The details calls answer an empty map on any failure.
            ErrorDisplay(message = "Could not load the details", onRetry = { isLoading = true })
        } else {
            ItemDetailsContent(navController, details, itemType, isTV, lastWatchedSeason, lastWatchedEpisode, spacetoon)
        }
    }
}

/**
 * Lays out one loaded item: backdrop, poster and facts, Play and favorite buttons, then the
 * season, cast and similar rows. The Play route depends on itemType, and the favorite state is
 * keyed on the catalogue id from the map.
 */
@Composable
private fun ItemDetailsContent(
    navController: NavController,
    details: Map<String, Any>,
    itemType: String,
    isTV: Boolean,
    lastWatchedSeason: Int?,
    lastWatchedEpisode: Int,
    spacetoon: Boolean
) {
    val context = LocalContext.current
    // Attached only to the Play button, so on TV the initial focus lands there.
    val playFocusRequester = remember { FocusRequester() }
    // Rebuilt only when a new details map arrives.
    val item = remember(details) { mapToMediaItem(details) }
    // With fromTmdb the route's id is a TMDB id; favorites and playback use the catalogue id.
    val id = item.id
    // Keyed on id so another item rereads the stored favorites. After that, only toggleFavorite's
    // return value changes this state.
    var isFavorite by remember(id) { mutableStateOf(id in favoriteIds(context, itemType)) }

    LaunchedEffect(id) {
        // runCatching swallows the exception requestFocus raises if the Play button's requester is
        // not attached yet.
        if (isTV) runCatching { playFocusRequester.requestFocus() }
    }

    // Faded backdrop behind the scrolling column; mapToMediaItem falls back to cover when the map
    // has no movieImage.
    AsyncImage(
        model = item.movieImage,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alpha = 0.25f
    )
    // Vertical scrolling here and horizontal scrolling in the LazyRows below, so the lazy rows are
    // not measured with unbounded width.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (isTV) 32.dp else 16.dp)
    ) {
        Row {
            // The 2:3 ratio makes the poster 180 dp tall on a phone (120 dp wide) and 270 dp on TV
            // (180 dp wide).
            AsyncImage(
                model = item.cover,
                contentDescription = item.name,
                modifier = Modifier
                    .width(if (isTV) 180.dp else 120.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.DarkGray),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = item.name,
                    color = Color.White,
                    fontSize = if (isTV) 28.sp else 20.sp,
                    fontWeight = FontWeight.Bold
                )
                item.rating?.let { rating ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "Rating",
                            modifier = Modifier.size(18.dp),
                            tint = Color.Yellow
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // One decimal in the default locale; for example, 7.46 shows as "7.5".
                        Text(text = String.format("%.1f", rating), color = Color.White)
                    }
                }
                // Gson reads the numbers as 2023.0 and 112.0, so they are shown through idText.
                val facts = listOfNotNull(
                    details["year"]?.let { idText(it) },
                    details["genre"]?.toString(),
                    details["duration"]?.let { "${idText(it)} min" }
                )
                // Missing facts are dropped before joining; year 2023.0, genre "Drama" and no
                // duration give "2023 • Drama".
                Text(text = facts.joinToString(" • "), color = Color.LightGray, fontSize = 14.sp)
                details["description"]?.let {
                    Text(text = it.toString(), color = Color.White, fontSize = 14.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // For a series with lastWatchedSeason null, the route gets
                    // season=0&episodeIndex=0. With season "2" and episode -1, it gets
                    // season=2&episodeIndex=0.
                    DetailsButton(
                        icon = R.drawable.play,
                        label = "Play",
                        isTV = isTV,
                        focusRequester = playFocusRequester,
                        onClick = {
                            if (itemType == "series") {
                                // The last watched season and episode are list indices.
                                navController.navigate(
                                    "playSerie?serieId=$id&serieName=${Uri.encode(item.name)}" +
                                        "&season=${lastWatchedSeason ?: 0}" +
                                        "&episodeIndex=${if (lastWatchedSeason != null) lastWatchedEpisode.coerceAtLeast(0) else 0}" +
                                        "&spacetoon=$spacetoon"
                                )
                            } else {
                                // The whole details map goes to the player as URI-encoded Gson
                                // JSON in the item argument.
                                navController.navigate("playMovie?item=${Uri.encode(Gson().toJson(details))}")
                            }
                        }
                    )
                    // The icon and label are picked from isFavorite, which is replaced by
                    // toggleFavorite's result on each click.
                    DetailsButton(
                        icon = if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off,
                        label = if (isFavorite) "Remove from favorites" else "Add to favorites",
                        isTV = isTV,
                        onClick = { isFavorite = toggleFavorite(context, itemType, id) }
                    )
                }
            }
        }

        // Seasons of a series: an episode plays from its season and position.
        mapsOf(details["seasons"]).forEachIndexed { seasonIndex, season ->
            SectionTitle(season["seasonName"]?.toString() ?: "Season ${seasonIndex + 1}")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Seasons without an episodes list give an empty row under their title.
                val episodes = mapsOf(season["episodes"])
                // Episode buttons pass the season's position in the list and the episode's
                // position in that season, not ids from the data.
                items(episodes.size) { episodeIndex ->
                    DetailsButton(
                        icon = R.drawable.play,
                        label = episodes[episodeIndex]["title"]?.toString() ?: "Episode ${episodeIndex + 1}",
                        isTV = isTV,
                        onClick = {
                            navController.navigate(
                                "playSerie?serieId=$id&serieName=${Uri.encode(item.name)}" +
                                    "&season=$seasonIndex&episodeIndex=$episodeIndex&spacetoon=$spacetoon"
                            )
                        }
                    )
                }
            }
        }

        val cast = mapsOf(details["cast"])
        if (cast.isNotEmpty()) {
            SectionTitle("Cast")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(cast.size) { index ->
                    val actor = cast[index]
                    // The actor's map is passed whole as encoded JSON, together with itemType.
                    AdaptiveFocusableCard(
                        onClick = {
                            navController.navigate("actor_details/${Uri.encode(Gson().toJson(actor))}/$itemType")
                        },
                        isTV = isTV
                    ) {
                        Column(
                            modifier = Modifier.width(if (isTV) 110.dp else 90.dp).padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            AsyncImage(
                                model = actor["profile"]?.toString(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(if (isTV) 80.dp else 64.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(Color.DarkGray),
                                contentScale = ContentScale.Crop
                            )
                            Text(text = actor["name"]?.toString() ?: "", color = Color.White, fontSize = 12.sp, maxLines = 2)
                        }
                    }
                }
            }
        }

        if (item.similarItems.isNotEmpty()) {
            SectionTitle("Similar")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The cards come from similarItemCardContent, one per entry in item.similarItems.
                items(item.similarItems.size, itemContent = similarItemCardContent(item, isTV, itemType, navController))
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)
    )
}

/**
 * A translucent icon-and-label pill inside AdaptiveFocusableCard. Only the Play button passes a
 * focusRequester, so only it can take focus programmatically.
 */
@Composable
private fun DetailsButton(
    icon: Int,
    label: String,
    isTV: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null
) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV, focusRequester = focusRequester) {
        Row(
            modifier = Modifier
                .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = label, color = Color.White, fontSize = 14.sp)
        }
    }
}

/** The favorite ids of a type: AppPrefs' `movies` or `series` StringSet, read by FavoritesScreen. */
private fun favoriteIds(context: Context, itemType: String): Set<String> =
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getStringSet(itemType, emptySet()).orEmpty()

/** Adds the id to its type's favorites or removes it; true when it is a favorite afterwards. */
private fun toggleFavorite(context: Context, itemType: String, id: String): Boolean {
    // Copied, because the set returned by getStringSet must not be modified in place.
    val ids = favoriteIds(context, itemType).toMutableSet()
    // If present, remove returns true and the result is false (no longer a favorite). If absent,
    // add returns true, so the result is true.
    val isFavorite = if (id in ids) !ids.remove(id) else ids.add(id)
    // apply writes in the background; the caller uses the returned flag without waiting for the
    // write.
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putStringSet(itemType, ids).apply()
    return isFavorite
}

/** The objects of a details list: Gson gives a List of maps, org.json a JSONArray. */
private fun mapsOf(value: Any?): List<Map<*, *>> = when (value) {
    is JSONArray -> List(value.length()) { value.opt(it) }.mapNotNull { (it as? JSONObject)?.toMap() }
    is List<*> -> value.filterIsInstance<Map<*, *>>()
    else -> emptyList()
}
