/*
 * Shows an actor's movies or series as a tappable grid and sends each tap to the matching detail
 * or player screen. ActorDetailsScreen fetches the list through ApiService inside a
 * LaunchedEffect. It keeps the results, a loading flag and an error text in remembered state, and
 * chooses one of four displays from them. ItemsGrid lays the item maps out in equal-width rows,
 * whose column count comes from getCrossAxisCount, and passes each tapped map back to the screen.
 * The route templates in AppDestinations are filled in by plain string replacement of their braced
 * placeholders.
 */
package com.example.new_sonic

import android.net.Uri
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Takes the actor and a type string. Only "movies" fetches films and any other value fetches
 * series, while the grid and the tap handler also handle "channels".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActorDetailsScreen(
    navController: NavController,
    actor: Actor,
    type: String
) {
    val context = LocalContext.current
    // Remembered, so the device check and the service are built once each time the screen enters
    // composition rather than on every recomposition.
    val isTV = remember { isTvDevice(context) }
    val apiService = remember { ApiService(context) }
    val items = remember { mutableStateOf(emptyList<Map<String, Any>>()) }
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on actor.id and on the loading flag, so a retry (which sets loading again) fetches
    // again; a change of type alone does not start a new fetch.
    LaunchedEffect(actor.id, isLoading.value) {
        // The effect also restarts when the flag turns false after a load finishes, and this early
        // return stops that restart from fetching a second time.
        if (!isLoading.value) return@LaunchedEffect
        try {
            val response = if (type == "movies") {
                apiService.getActorMovies(actor.id)
            } else {
                apiService.getActorSeries(actor.id)
            }
            items.value = response
            isLoading.value = false
        } catch (e: Exception) {
            // An exception without a message is shown by its name, so a failure never reads as
            // the empty display.
            error.value = e.message ?: e.toString()
            // On failure the items keep whatever value they had, and only the error text and the
            // flag change.
            isLoading.value = false
        }
    }

    Scaffold(
        modifier = Modifier
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF121212), Color(0xFF000000))
                )
            ),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        actor.name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                },
                modifier = Modifier
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)
                        )
                    ),
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
        ) {
            // The order of branches matters: loading outranks everything, and an error outranks an
            // empty list, so a failed first fetch shows its message rather than the empty notice.
            when {
                isLoading.value -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Color.White)
                    }
                }
                // Retry clears the error and raises the flag, and the raised flag restarts the
                // effect above with a fresh fetch.
                error.value != null -> {
                    ErrorDisplay(
                        message = error.value!!,
                        onRetry = {
                            isLoading.value = true
                            error.value = null
                        }
                    )
                }
                // An empty result offers the same retry as an error, with the same reset of both
                // states.
                items.value.isEmpty() -> {
                    EmptyDisplay(
                        message = "No ${type} found for ${actor.name}",
                        onRetry = {
                            isLoading.value = true
                            error.value = null
                        }
                    )
                }
                else -> {
                    // The medium size gives five columns.
                    ItemsGrid(
                        items = items.value,
                        type = type,
                        isTV = isTV,
                        onItemTap = { itemMap ->
                            when (type) {
                                "movies" -> {
                                    val movie = mapToMediaItem(itemMap)
                                    // Builds the route by replacing placeholders, so a movie whose
                                    // id is 42 yields "item_details/42/movies".
                                    navController.navigate(
                                        AppDestinations.MOVIE_DETAIL.replace("{movieId}", movie.id)
                                            .replace("{movieName}", movie.name)
                                    )
                                }
                                "series" -> {
                                    val series = mapToMediaItem(itemMap)
                                    // The series' details are opened by its id.
                                    navController.navigate(
                                        AppDestinations.SERIES_DETAIL
                                            .replace("{seriesId}", series.id)
                                    )
                                }
                                "channels" -> {
                                    val channel = mapToChannelItem(itemMap)
                                    // The id is inserted as is, but the name is URI-encoded so
                                    // that spaces or reserved characters cannot break the query
                                    // text. For example, a channel with id 7 named "News" gives
                                    // playChannel?item={"id":7,"displayName":"News"}.
                                    navController.navigate(
                                        AppDestinations.LIVE_PLAYER.replace("{channelId}", channel.id)
                                            .replace("{channelName}", Uri.encode(channel.name))
                                    )
                                }
                            }
                        },
                        gridSize = GridSize.MEDIUM
                    )
                }
            }
        }
    }
}

/**
 * Builds every row in a plain Column with no lazy loading, so all items are composed at once. The
 * type string selects the card, and a type outside the three handled values leaves each cell
 * empty.
 */
@Composable
fun ItemsGrid(
    items: List<Map<String, Any>>,
    type: String,
    isTV: Boolean,
    onItemTap: (Map<String, Any>) -> Unit,
    gridSize: GridSize
) {
    // Calculate number of columns based on grid size
    val columns = getCrossAxisCount(gridSize)

    // Create rows with the items
    val rows = items.chunked(columns)

    // Column containing rows of items
    Column(
        modifier = Modifier
            .padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // For example, 12 items at five columns are chunked into rows of 5, 5 and 2.
        for (row in rows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every cell and every padding spacer has weight 1, so each one gets an equal
                // share of what is left of the row after the 6 dp gaps.
                for (itemMap in row) {
                    // Each item takes 1/columns of the available width
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(0.9f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Movies and series convert the map to a MediaItem before drawing, while
                        // channel cards take the raw map and fill the whole cell.
                        when (type) {
                            "movies" -> {
                                val item = mapToMediaItem(itemMap)
                                MovieItemCard(
                                    item = item,
                                    onClick = { onItemTap(itemMap) },
                                    isTV = isTV
                                )
                            }
                            "series" -> {
                                val item = mapToMediaItem(itemMap)
                                SeriesItemCard(
                                    item = item,
                                    onClick = { onItemTap(itemMap) },
                                    isTV = isTV
                                )
                            }
                            "channels" -> {
                                ChannelItemCard(
                                    item = itemMap,
                                    onClick = { onItemTap(itemMap) },
                                    isTV = isTV,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }

                // Fill remaining spots if needed
                val remaining = columns - row.size
                // Pads a short last row so its cells keep the same width as cells in full rows,
                // for example three spacers for a row of 2 at five columns. Because chunked never
                // produces an empty row, remaining always stays between 0 and columns minus one.
                repeat(remaining) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A smaller grid size means more, narrower columns: 6 for small, 5 for medium and 4 for large.
 */
private fun getCrossAxisCount(gridSize: GridSize): Int {
    return when (gridSize) {
        GridSize.SMALL -> 6
        GridSize.MEDIUM -> 5
        GridSize.LARGE -> 4
    }
}

/** An actor of an item's cast, as the `actor_details` route carries it in JSON. */
data class Actor(
    val id: Int,
    val name: String
)

/** Routes registered in AppNavigation, with placeholders that callers replace. */
object AppDestinations {
    const val MOVIE_DETAIL = "item_details/{movieId}/movies"
    const val SERIES_DETAIL = "item_details/{seriesId}/series"
    /**
     * The escaped quotes and inner braces form JSON text inside the query, and callers replace
     * only {channelId} and {channelName}, leaving the other braces in place.
     */
    const val LIVE_PLAYER = "playChannel?item={\"id\":{channelId},\"displayName\":\"{channelName}\"}"
}

/** A channel map read for its route: the id as text and the display name. */
fun mapToChannelItem(map: Map<String, Any>): MediaItem =
    mapToMediaItem(map).let { it.copy(name = it.displayName ?: it.name) }

/**
 * Shows the error text in a red tone, using the same message-and-button layout as the empty
 * display.
 */
@Composable
fun ErrorDisplay(message: String, onRetry: () -> Unit) {
    MessageWithRetry(message = message, color = Color(0xFFFF6B6B), onRetry = onRetry)
}

/**
 * Shows the empty notice in white, using the same layout as the error display.
 */
@Composable
fun EmptyDisplay(message: String, onRetry: () -> Unit) {
    MessageWithRetry(message = message, color = Color.White, onRetry = onRetry)
}

/**
 * Centers the message in the available space and places the button 12 dp below it. The button
 * label comes from R.string.Retry, and onRetry is passed straight to the button.
 */
@Composable
private fun MessageWithRetry(message: String, color: Color, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = color)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) {
            Text(stringResource(R.string.Retry))
        }
    }
}
