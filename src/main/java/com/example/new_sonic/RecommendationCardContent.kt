/*
 * Draws the inner body of a recommendation card in one of two layouts. With an image, a cover
 * loaded from the recommendation's cover value sits above a centered title of at most two lines;
 * without one, the title alone is centered on a gradient. Each size, padding and font value is
 * larger when isTV is true.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content. The caller decides
 * hasImage; the cover value is not checked here.
 */
@Composable
private fun ColumnScope.RecommendationCardContent(
    hasImage: Boolean,
    isTV: Boolean,
    recommendation: Recommendation
) {
    if (hasImage) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val context = LocalContext.current
            // The request is rebuilt on each recomposition, and crossfade fades the loaded cover
            // in over the loading slot.
            val imageRequest = ImageRequest.Builder(context)
                .data(recommendation.cover)
                .crossfade(true)
                .build()
            // Height is fixed at 130 dp on TV and 90 dp otherwise. Fit scales the cover to lie
            // inside that box, so a cover of a different shape leaves empty bands rather than
            // being cropped.
            SubcomposeAsyncImage(
                model = imageRequest,
                contentDescription = recommendation.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTV) 130.dp else 90.dp)
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                loading = { RecommendationCardImagePlaceholder(isTV) },
                error = { RecommendationCardImageFallback(recommendation = recommendation, isTV = isTV) },
                contentScale = ContentScale.Fit
            )
            // Titles longer than two lines end in an ellipsis.
            Text(
                text = recommendation.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (isTV) 6.dp else 4.dp),
                color = Color.White,
                fontSize = if (isTV) 14.sp else 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    } else {
        // This path fills the card with a gradient between two fixed colours.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFF2D3E50), Color(0xFF34495E))
                    )
                )
                .padding(if (isTV) 14.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // No line limit is set here, so a long title wraps freely.
            Text(
                text = recommendation.title,
                color = Color.White,
                fontSize = if (isTV) 16.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
