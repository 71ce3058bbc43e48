/*
 * Lists example requests under a heading as cards inside a lazy list item. Clicking a card writes
 * a title into the caller's contentTitle state, so that choosing an example fills in the request
 * without typing it. Sizes and spacing are larger when isTV is true.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * contentTitle belongs to the caller and is only written here. Examples appear in list order, and
 * duplicate strings produce duplicate cards.
 */
@Composable
internal fun LazyItemScope.ExampleRequestsItem(
    isTV: Boolean,
    contentTitle: MutableState<String>,
    exampleRequests: List<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Exemples de demandes populaires",
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Medium,
            color = Color.White,
            modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each click lambda is remembered with its request text as the key, so it is rebuilt
            // only when that text changes.
            exampleRequests.forEach { request ->
                // Maps a displayed example to the title that is actually requested
                val onExampleClick = remember(request) {
                    {
                        // Checks run in order, are case-sensitive and stop at the first match. For
                        // example, a request containing both "Marvel" and "comédie" sets "Latest
                        // Marvel Movie", and a request that matches none is stored exactly as
                        // shown.
                        contentTitle.value = when {
                            request.contains("Marvel") -> "Latest Marvel Movie"
                            request.contains("Money Heist") -> "Money Heist"
                            request.contains("comédie") -> "French Romantic Comedy"
                            else -> request
                        }
                    }
                }
                AdaptiveFocusableCard(
                    onClick = onExampleClick,
                    isTV = isTV,
                    content = {
                        ExampleRequestContent(
                            isTV = isTV,
                            request = request
                        )
                    }
                )
            }
        }
    }
}

/**
 * Draws only the cyan request text, padded so it sits inset from the card's edges.
 */
@Composable
private fun ExampleRequestContent(isTV: Boolean, request: String) {
    Text(
        text = request,
        color = Color(0xFF00D9FF),
        fontSize = if (isTV) 16.sp else 14.sp,
        modifier = Modifier.padding(if (isTV) 12.dp else 8.dp)
    )
}
