/*
 * Renders one lazy grid cell by taking the item map at the given index, wrapping it in a padded
 * box with a fixed ratio, and showing a movie, series or channel card chosen by type. Each card's
 * tap hands the original map to onItemTap.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class ItemsGridItemContent(
    private val items: List<Map<*, *>>,
    private val firstItemFocusRequester: FocusRequester,
    private val type: String,
    private val onItemTap: (Map<*, *>) -> Unit,
    private val isTV: Boolean
) {

    /**
     * index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val itemMap = items[index]
        // The first grid item receives the initial focus.
        val itemModifier = if (index == 0) {
            // Only index 0 attaches firstItemFocusRequester, so requesting focus through it lands
            // on the first cell.
            Modifier.padding(2.dp)
                .aspectRatio(0.9f)
                .focusRequester(firstItemFocusRequester)
        } else {
            // aspectRatio 0.9 makes cells taller than wide, e.g. 180dp wide gives 200dp tall.
            Modifier.padding(2.dp).aspectRatio(0.9f)
        }
        androidx.compose.foundation.layout.Box(
            modifier = itemModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Any other type string leaves an empty box that still fills its slot.
            when (type) {
                "movies" -> {
                    // Movies and series both convert through mapToMediaItem and differ only in the
                    // card composable.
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
                    // Channel cards take the raw map cast to Map<String, Any> and fill the whole
                    // box.
                    ChannelItemCard(
                        item = itemMap as Map<String, Any>,
                        onClick = { onItemTap(itemMap) },
                        isTV = isTV,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
