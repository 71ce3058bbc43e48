/*
 * Shows a filter icon that asks the view model to open a genre and rating dropdown. The dropdown
 * is drawn only while the visibility flag passed in is true. This code never writes that flag or
 * the selected filters itself: clicks, choices and dismissal all go through the view model. The
 * current selections are read back from the caller's state holders for display.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.zIndex
import kotlin.collections.emptyList

class CategoriesFilterContent(
    private val viewModel: CategoriesViewModel,
    private val isFilterDropdownVisible: MutableState<Boolean>,
    private val isTV: Boolean,
    private val itemsMap: SnapshotStateMap<Int, List<Map<String, Any?>>>,
    private val selectedSubcategoryId: MutableState<Int?>,
    private val selectedGenreFilter: MutableState<String>,
    private val selectedRatingFilter: MutableState<String>
) {

    @Composable
    fun BoxScope.Content() {
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            IconButton(
                onClick = { viewModel.setFilterVisibility(true) }
            ) {
                Icon(painterResource(R.drawable.filter), contentDescription = "Filter")
            }
            if (isFilterDropdownVisible.value) {
                // zIndex(1f) draws the dropdown above the icon button. It is pinned to the top-end
                // corner of the outer Box.
                Box(modifier = Modifier.zIndex(1f).align(Alignment.TopEnd),
                    contentAlignment = Alignment.TopStart) {
                    // Genres are rebuilt on each recomposition from the selected subcategory's
                    // items. With no subcategory, the key -1 is looked up, and a missing entry
                    // gives an empty list.
                    val genreList = viewModel.buildGenreList(
                        itemsMap[selectedSubcategoryId.value ?: -1] ?: emptyList()
                    )
                    // Callbacks are remembered per view model, so FilterDropdown gets the same
                    // lambda instances across recompositions.
                    val onGenreSelected = remember(viewModel) {
                        { genre: String ->
                            Log.d("FILTER_DEBUG", "Selected genre: $genre")
                            viewModel.setGenreFilter(genre)
                        }
                    }

                    val onRatingSelected = remember(viewModel) {
                        { rating: String -> viewModel.setRatingFilter(rating) }
                    }
                    val onDismiss = remember(viewModel) {
                        { viewModel.setFilterVisibility(false) }
                    }
                    FilterDropdown(
                        isTV = isTV,
                        genreList = genreList,
                        selectedGenre = selectedGenreFilter.value,
                        selectedRating = selectedRatingFilter.value,
                        onGenreSelected = onGenreSelected,
                        onRatingSelected = onRatingSelected,
                        onDismiss = onDismiss
                    )
                }
            }
        }
    }
}
