/*
 * Returns an item lambda for a lazy list that reads details.similarItems at the given index, so
 * the caller's item count must not exceed that list's size. The card is 160×240 dp on TV and
 * 120×180 dp elsewhere, clipped to 12 dp corners. itemType chooses the movie or series card.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// Item content for the "similar items" row; any other item type renders nothing.
fun similarItemCardContent(details: MediaItem, isTV: Boolean, itemType: String, navController: NavController): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val item = details.similarItems[index]
        val cardWidth = if (isTV) 160.dp else 120.dp
        val cardHeight = if (isTV) 240.dp else 180.dp
        val cardModifier =
            Modifier.width(cardWidth).height(cardHeight).clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
        if (itemType == "movies") {
            // For an item with id 550 this navigates to "item_details/550/movies", the same type
            // as the current details screen.
            val onClick = { navController.navigate("item_details/${item.id}/movies") }
            MovieItemCard(item, onClick, isTV, cardModifier)
        } else if (itemType == "series") {
            val onClick = { navController.navigate("item_details/${item.id}/series") }
            SeriesItemCard(item, onClick, isTV, cardModifier)
        }
    }
