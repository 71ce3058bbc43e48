/*
 * Draws a category card as the category image, cropped to fill the card, with a black gradient
 * layered over it so its lower part darkens.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.request.ImageRequest

/**
 * The card height is used only to place where the gradient starts.
 */
class CategoryCardContent(
    private val categoryImageUrl: String?,
    private val itemHeight: Dp
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Box draws its children in order, so the gradient Box declared after the image is painted
        // over it.
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize()) {
            // If the image fails to load, the empty_category drawable is shown instead; the
            // gradient's startY is 60% of itemHeight in pixels, e.g. 200dp at density 2 gives
            // 240px.
            coil.compose.AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(categoryImageUrl)
                    .error(R.drawable.empty_category)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Darkening gradient over the lower part of the image.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.4f)),
                            startY = with(LocalDensity.current) { itemHeight.toPx() } * 0.6f
                        )
                    )
            )
        }
    }
}
