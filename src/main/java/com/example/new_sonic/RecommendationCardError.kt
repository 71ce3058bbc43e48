/*
 * Fills its parent with the recommendation's title as centered white text in place of an image,
 * with isTV only changing the font size.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes no modifier, so the caller's container sets the bounds that fillMaxSize stretches to.
 */
@Composable
internal fun RecommendationCardImageFallback(
    recommendation: Recommendation,
    isTV: Boolean
) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The 12dp padding keeps long titles off the edges, and the font is 15sp on TV, 13sp
            // otherwise; the Box draws no background, so the white text relies on the parent
            // behind it.
            Text(
                text = recommendation.title,
                modifier = Modifier.padding(12.dp),
                color = Color.White,
                fontSize = if (isTV) 15.sp else 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
}
