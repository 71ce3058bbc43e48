package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.AdaptiveFocusableCardContent(
    itemWidth: Dp,
    itemHeight: Dp,
    elevation: State<Dp>,
    categoryImageUrl: String
) {
    val cardShape = RoundedCornerShape(20.dp)
    
    // Reading elevation.value here makes the card recompose when that state changes. The
    // card is sized to exactly itemWidth by itemHeight, and the image also gets itemHeight.
    Card(
        shape = cardShape,
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation.value
        ),
        modifier = Modifier.size(width = itemWidth, height = itemHeight)
    ) {
        CategoryCardContent(categoryImageUrl, itemHeight)(this)
    }
}
