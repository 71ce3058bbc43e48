/*
 * Shows the user's favorite channels, movies and series as grids of cards. FavoritesScreen first
 * reads saved ID lists from shared preferences through loadFavorites. It then resolves each ID to
 * a detail map through fetchDetails and ApiService, both on the IO dispatcher, and keeps the lists
 * and maps in remembered state. A loading flag shows a spinner until that work ends, whether it
 * succeeds or fails. Each non-empty kind gets a header and rows of 4 or 6 cells laid out by
 * FavoritesRow, and tapping a card navigates to the channel player or to an item details route.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(navController: NavController) {
    val context = LocalContext.current
    // Remembered, so the device type is worked out once for this screen and not again on each
    // recomposition.
    val isTV = remember { isTvDevice(context) }
    val coroutineScope = rememberCoroutineScope()

    // One ApiService per screen instance, reused by the whole loading effect.
    val apiService = remember { ApiService(context) }
    // moviesIds and seriesIds are forwarded to the per-item lookups in fetchDetails.
    val (moviesIds, seriesIds, channelsIds) = rememberCategoryIds()

    // The ID lists decide which sections appear and the header totals, while the detail maps below
    // decide which cards are drawn.
    var favoriteChannels by remember { mutableStateOf<List<Int>>(emptyList()) }
    var favoriteMovies by remember { mutableStateOf<List<Int>>(emptyList()) }
    var favoriteSeries by remember { mutableStateOf<List<Int>>(emptyList()) }

    // Keyed by ID; an ID with no entry here draws no card but is still counted in its section
    // header.
    var channelDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }
    var movieDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }
    var seriesDetails by remember { mutableStateOf<Map<Int, Map<String, Any>>>(emptyMap()) }

    // Starts true so the first frames show the spinner rather than the empty message.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once when the screen enters composition and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // If this throws, the lists stay empty and the catch and finally below lead straight
            // to the empty message.
            val (channels, movies, series) = loadFavorites(context)
            favoriteChannels = channels
            favoriteMovies = movies
            favoriteSeries = series

            // fetchDetails catches its own errors and returns three empty maps, so a failed lookup
            // gives section headers with totals but no cards.
            val (channelsDetailsMap, moviesDetailsMap, seriesDetailsMap) = fetchDetails(
                context = context,
                apiService = apiService,
                moviesIds = moviesIds,
                seriesIds = seriesIds,
                channelsIds = channelsIds,
                channels = channels,
                movies = movies,
                series = series
            )

            channelDetails = channelsDetailsMap
            movieDetails = moviesDetailsMap
            seriesDetails = seriesDetailsMap
        } catch (e: Exception) {
            // Any exception is only logged; the screen then shows whatever state was set before
            // it.
            Log.e("FavoritesScreen", "Error loading favorites", e)
        } finally {
            // In finally so the spinner ends on both success and failure.
            isLoading = false
        }
    }

    // Recomputed on each recomposition from the current lists; true only when all three are empty.
    val hasNoFavorites = (favoriteSeries.isEmpty() &&
                          (favoriteChannels.isEmpty()) &&
                          (favoriteMovies.isEmpty()));


    // The Scaffold below has a transparent container and app bar, so this cropped image shows
    // behind the whole screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.home_background),
            contentDescription = "Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { TopBarTitle(isTV = isTV) },
                    navigationIcon = { TopBarNavigationIcon(navController, isTV) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            }
        ) {
            // Order matters: hasNoFavorites is read only after loading ends, because the lists start
            // empty and would otherwise flash the empty message.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.Red)
                }
            } else if (hasNoFavorites) {
                // Mostrar mensaje cuando está vacío
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(top = 48.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "No items in favorites",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                    Text(
                        text = "Please add some elements!",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                }
            } else {
                // Calculate content padding based on device type
                val horizontalPadding = if (isTV) 12.dp else 10.dp

                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = horizontalPadding)
                        .padding(top = 48.dp)

                ) {
                    // Channels Section
                    if (favoriteChannels.isNotEmpty()) {
                        item {
                            ChannelsHeaderItem(isTV, favoriteChannels)
                        }

                        // mapNotNull keeps the saved ID order and drops IDs that have no details
                        // entry.
                        val favoriteChannelsItems = favoriteChannels.mapNotNull { channelId ->
                            channelDetails[channelId]
                        }

                        // Example: on a phone with 10 resolved channels, chunked gives rows of 4,
                        // 4 and 2, and FavoritesRow pads the last row with 2 empty cells.
                        val channelsPerRow = if (isTV) 6 else 4

                        val channelRows = favoriteChannelsItems.chunked(channelsPerRow)

                        // Passed whole to each row, so the player gets every favorite channel and
                        // not just the tapped row.
                        val allFavoriteChannels = favoriteChannels.mapNotNull { channelDetails[it] }


                        // One lazy item per chunk; each lambda picks its chunk from channelRows by
                        // rowIndex.
                        items(channelRows.size) { rowIndex ->
                            ChannelRowItems(channelRows, isTV, navController, allFavoriteChannels, rowIndex)
                        }
                        // Adds a gap between this section and the next one.
                        item {
                            ChannelsFooterItem(isTV)
                        }
                    }

                    // Movies Section
                    if (favoriteMovies.isNotEmpty()) {
                        item {
                            MoviesHeaderItem(isTV, favoriteMovies)
                        }

                        // Convert movie IDs to movie objects and group them into rows
                        val favoriteMoviesItems = favoriteMovies.mapNotNull { movieId ->
                            movieDetails[movieId]
                        }

                        // Number of movies per row
                        val moviesPerRow = if (isTV) 6 else 4

                        // Create groups of movies for each row
                        val movieRows = favoriteMoviesItems.chunked(moviesPerRow)

                        // Render each row with movies
                        items(movieRows.size) { rowIndex ->
                            MovieRowItems(movieRows, isTV, navController, rowIndex)
                        }
                        item {
                            MoviesFooterItem(isTV)
                        }
                    }

                    // Series Section
                    if (favoriteSeries.isNotEmpty()) {
                        item {
                            SeriesHeaderItem(isTV, favoriteSeries)
                        }

                        // Convert series IDs to serie objects and group them into rows
                        val favoriteSeriesItems = favoriteSeries.mapNotNull { serieId ->
                            seriesDetails[serieId]
                        }

                        // Number of series per row
                        val seriesPerRow = if (isTV) 6 else 4

                        // Create groups of series for each row
                        val seriesRows = favoriteSeriesItems.chunked(seriesPerRow)

                        // Render each row with series
                        items(seriesRows.size) { rowIndex ->
                            SeriesRowItems(seriesRows, isTV, navController, rowIndex)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the gradient-coloured title on the left and a dimmed total on the right; the callers pass
 * the number of saved IDs, which can exceed the number of cards drawn.
 */
@Composable
fun SectionHeader(
    title: String,
    count: Int,
    isTV: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (isTV) 8.dp else 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color(0XFFB388FF), Color(0XFF81D4FA))
                )
            )
        )
        Text(
            text = "Total: $count",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = if (isTV) 14.sp else 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Reads all three lists on the IO dispatcher. Channels are stored as a JSON array string and
 * parsed by parseIds. Movies and series are string sets, so they hold no duplicates and their
 * order is the set's iteration order; entries that are not integers are dropped by toIntOrNull.
 */
suspend fun loadFavorites(context: Context): Triple<List<Int>, List<Int>, List<Int>> {
    return withContext(Dispatchers.IO) {
        val sharedPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        // A missing key reads as "[]", which parses to an empty list.
        val channelsString = sharedPrefs.getString("channelsFavorite", "[]") ?: "[]"
        val channels = parseIds(channelsString)

        val movies = sharedPrefs.getStringSet("movies", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        val series = sharedPrefs.getStringSet("series", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()

        Log.d("FavoritesLoader", "Movies: $movies")
        Log.d("FavoritesLoader", "Series: $series")
        Log.d("FavoritesLoader", "Channels: $channels")

        Triple(channels, movies, series)
    }
}

/**
 * Returns an empty list for malformed JSON and skips elements that do not convert; for example
 * ["3","x"] gives [3].
 */
private fun parseIds(jsonString: String): List<Int> {
    return try {
        val jsonArray = JSONArray(jsonString)
        (0 until jsonArray.length()).mapNotNull {
            try { jsonArray.getString(it).toInt() } catch (e: Exception) { null }
        }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Runs the lookups one after another on the IO dispatcher, one API call per ID in list order. A
 * single exception from any lookup discards all results gathered so far and returns three empty
 * maps.
 */
suspend fun fetchDetails(
    context: Context,
    apiService: ApiService,
    moviesIds: List<Int>,
    seriesIds: List<Int>,
    channelsIds: List<Int>,
    channels: List<Int>,
    movies: List<Int>,
    series: List<Int>
): Triple<Map<Int, Map<String, Any>>, Map<Int, Map<String, Any>>, Map<Int, Map<String, Any>>> {
    return withContext(Dispatchers.IO) {
        try {
            Log.d("FetchDetails-Channels", "Channels list: $channels")
            Log.d("FetchDetails-Movies", "Movies list: $movies")
            Log.d("FetchDetails-Series", "Series list: $series")

            // Channels whose lookup fails (an empty map) are left out of the map. With duplicate
            // IDs, toMap keeps the last pair.
            val channelsDetailsMap = channels.mapNotNull { id ->
                apiService.getChannelDetails(id).takeIf { it.isNotEmpty() }?.let { id to it }  // Obtener detalle del canal desde API
            }.toMap()

            // Unlike channels, every movie ID gets an entry here, whatever getMovieDetails
            // returns.
            val moviesDetailsMap = movies.associateWith { movie ->
                apiService.getMovieDetails(movie, moviesIds)  // Obtener detalle de las películas desde API
            }

            // Same as movies: associateWith keeps every series ID as a key, in list order.
            val seriesDetailsMap = series.associateWith { serie ->
                apiService.getSeriesDetails(serie, seriesIds)  // Obtener detalle de las series desde API
            }

            Log.d("FetchDetails-Channels", "Channels list: $channelsDetailsMap")
            Log.d("FetchDetails-Movies", "Movies list: $moviesDetailsMap")
            Log.d("FetchDetails-Series", "Series list: $seriesDetailsMap")

            Triple(channelsDetailsMap, moviesDetailsMap, seriesDetailsMap)
        } catch (e: Exception) {
            Log.e("FetchDetails-Error", "Failed to fetch details", e)
            Triple(emptyMap(), emptyMap(), emptyMap())  // Retornar mapas vacíos en caso de error
        }
    }
}

/**
 * Serializes the tapped channel and the full list with Gson and Uri-encodes them, so characters
 * such as & or / inside the JSON cannot break the query string of the route.
 * isFavoriteOrSearch=true is always sent from here. Any exception, from serialization or navigate,
 * is only logged, so the tap then does nothing.
 */
fun navigateToChannelPlayerFavSearch(
    navController: NavController,
    item: Map<String, Any>,
    categoryName: String,
    items: List<Map<String, Any>>,
    categoryId: Int
) {
    try {
        val channelJson = Gson().toJson(item)
        val channelsJson = Gson().toJson(items)

        navController.navigate(
            "playChannel?item=${Uri.encode(channelJson)}&items=${Uri.encode(channelsJson)}&category=${Uri.encode(categoryName)}&categoryId=$categoryId&isFavoriteOrSearch=true"
        )
    } catch (e: Exception) {
        Log.e("Navigation", "Failed to navigate to channel player: ${e.message}")
    }
}

@Composable
fun TopBarTitle(isTV: Boolean) {
    Text(
        text = "Favorites",
        color = Color.White,
        fontSize = if (isTV) 22.sp else 18.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun TopBarNavigationIcon(navController: NavController, isTV: Boolean) {
    // Pops this screen off the back stack, returning to the previous destination.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
            modifier = Modifier.size(if (isTV) 28.dp else 24.dp)
        )
    }
}

/**
 * The total comes from the ID list, not from the resolved details.
 */
@Composable
fun ChannelsHeaderItem(isTV: Boolean, favoriteChannels: List<Int>) {
    SectionHeader(title = "Channels", count = favoriteChannels.size, isTV = isTV)
}

@Composable
fun MoviesHeaderItem(isTV: Boolean, favoriteMovies: List<Int>) {
    SectionHeader(title = "Movies", count = favoriteMovies.size, isTV = isTV)
}

@Composable
fun SeriesHeaderItem(isTV: Boolean, favoriteSeries: List<Int>) {
    SectionHeader(title = "Series", count = favoriteSeries.size, isTV = isTV)
}

/** A tapped channel plays with all favorite channels as its list. */
@Composable
fun ChannelRowItems(
    channelRows: List<List<Map<String, Any>>>,
    isTV: Boolean,
    navController: NavController,
    allFavoriteChannels: List<Map<String, Any>>,
    rowIndex: Int
) {
    // 6 or 4 must match the chunk size used by FavoritesScreen so padding works; 1.3 makes cells
    // wider than tall. The player is opened with the category name "Favorites" and category ID -1.
    FavoritesRow(channelRows[rowIndex], if (isTV) 6 else 4, 1.3f) { channel ->
        ChannelItemCard(
            item = channel,
            onClick = {
                navigateToChannelPlayerFavSearch(navController, channel, "Favorites", allFavoriteChannels, -1)
            },
            isTV = isTV,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun MovieRowItems(
    movieRows: List<List<Map<String, Any>>>,
    isTV: Boolean,
    navController: NavController,
    rowIndex: Int
) {
    // Portrait cells at 0.67; the route takes the map's "id" value rendered through idText, with
    // "movies" as the kind.
    FavoritesRow(movieRows[rowIndex], if (isTV) 6 else 4, 0.67f) { movie ->
        MovieItemCard(
            item = mapToMediaItem(movie),
            onClick = { navController.navigate("item_details/${idText(movie["id"])}/movies") },
            isTV = isTV,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun SeriesRowItems(
    seriesRows: List<List<Map<String, Any>>>,
    isTV: Boolean,
    navController: NavController,
    rowIndex: Int
) {
    // Same layout as movies; the route ends in "series" so the details screen knows the kind.
    FavoritesRow(seriesRows[rowIndex], if (isTV) 6 else 4, 0.67f) { serie ->
        SeriesItemCard(
            item = mapToMediaItem(serie),
            onClick = { navController.navigate("item_details/${idText(serie["id"])}/series") },
            isTV = isTV,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Spacing after the channels section; the series section has no footer.
 */
@Composable
fun ChannelsFooterItem(isTV: Boolean) {
    Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
}

/**
 * Same gap as the channels footer, placed after the movies section.
 */
@Composable
fun MoviesFooterItem(isTV: Boolean) {
    Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))
}

/** One row of equal cells; a short last row is padded so its cells keep the full rows' width. */
@Composable
private fun FavoritesRow(
    row: List<Map<String, Any>>,
    perRow: Int,
    aspectRatio: Float,
    card: @Composable (Map<String, Any>) -> Unit
) {
    // spacedBy puts 8dp between all children, padding spacers included, so a short row keeps the
    // same cell widths as full rows above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (item in row) {
            // The weight sets the width and aspectRatio then derives the height from it; for
            // example a 100dp wide cell at 0.67 is 150dp tall.
            Box(modifier = Modifier.weight(1f).aspectRatio(aspectRatio)) {
                card(item)
            }
        }
        // Example: perRow 6 with 4 items adds 2 spacers, giving 6 equal slots. If the row were
        // longer than perRow, repeat would get a negative count and add nothing.
        repeat(perRow - row.size) {
            Spacer(Modifier.weight(1f))
        }
    }
}
