/*
 * Covers its parent with a solid color and a centered circular spinner, sized larger when isTV is
 * true.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Loading slot for SubcomposeAsyncImage.
 */
@Composable
internal fun RecommendationCardImagePlaceholder(
    isTV: Boolean
) {
        // The background is painted across the whole area, so the slot stays covered while
        // loading.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xFF2D4A6B)),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is passed, so the indicator spins indefinitely, at 32dp on TV and
            // 24dp otherwise.
            CircularProgressIndicator(
                modifier = Modifier.size(if (isTV) 32.dp else 24.dp),
                color = Color(0xFF00D9FF)
            )
        }
}
