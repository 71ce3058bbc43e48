/*
 * Renders one square cell of the search-results grid from the map at the given index in
 * viewModel.searchResults, choosing a movie, series or channel card by the type string. Movies and
 * series convert the map with mapToMediaItem, while channels pass the raw map to ChannelItemCard.
 * Each card gets a remembered click lambda that navigates with navController, so the grid must
 * supply indexes within searchResults.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

internal class SearchResultItem(
    private val viewModel: SearchViewModel,
    private val type: String,
    private val provider: String?,
    private val navController: NavController,
    private val isTV: Boolean
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // An index outside searchResults throws here, so the grid's item count must match that
        // list.
        val itemMap = viewModel.searchResults[index]

        Box(
            modifier = Modifier.aspectRatio(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The type is matched case-insensitively, and any other value leaves the square Box
            // empty.
            when (type.lowercase()) {
                "movies" -> {
                    val mediaItem = itemMap.mapToMediaItem()

                    MovieItemCard(
                        item = mediaItem,
                        onClick = remember(navController, itemMap) {
                            {
                                // A missing id becomes the text "null" in the route; an id of 42
                                // gives "item_details/42/movies".
                                val id = itemMap["id"].toString()
                                navController.navigate("item_details/$id/movies")
                            }
                        },
                        isTV = isTV
                    )
                }

                "series" -> {
                    val mediaItem = itemMap.mapToMediaItem()
                    val onClick = remember(provider, itemMap, navController) {
                        {
                            val id = itemMap["id"].toString()
                            val route = buildString {
                                // equals with ignoreCase true is false for a null provider, so
                                // "spacetoon" gives "item_details/42/series?spacetoon=true" and
                                // null gives the plain series route.
                                if (provider.equals("Spacetoon", true)) {
                                    append("item_details/$id/series?spacetoon=true")
                                } else {
                                    append("item_details/$id/series")
                                }
                            }
                            navController.navigate(route)
                        }
                    }

                    SeriesItemCard(
                        item = mediaItem,
                        onClick = onClick,
                        isTV = isTV
                    )
                }

                "channels" -> {
                    val onClick = remember(navController, itemMap, viewModel) {
                        {
                            // The lambda reads viewModel.searchText and searchResults when
                            // clicked, so it passes their values at that moment rather than at
                            // composition.
                            navigateToChannelPlayerFavSearch(
                                navController,
                                itemMap,
                                viewModel.searchText,
                                viewModel.searchResults,
                                -1
                            )
                        }
                    }

                    ChannelItemCard(
                        item = itemMap,
                        onClick = onClick,
                        isTV = isTV
                    )
                }
            }
        }
    }
}
