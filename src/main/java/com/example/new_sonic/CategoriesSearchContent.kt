/*
 * Draws a 300x40dp outlined bar that looks like a search field but takes no text input. A tap
 * anywhere on it calls navigateToSearch with the four constructor values passed through unchanged.
 * Inside, a Row shows a "Search..." label that stretches across the free width, followed by a
 * search icon at the right edge. Being a BoxScope extension, it has to be invoked inside a Box.
 */
package com.example.new_sonic

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

internal class CategoriesSearchContent(private val type: String, private val navController: NavController, private val watchProvider: String, private val searchType: String) {

    @Composable
    operator fun BoxScope.invoke() {
        // Modifier order matters here. The border and clickable come before padding, so the
        // outline and the tap area cover the full 300x40dp. The padding only insets the content by
        // 12dp on each side, which leaves 276dp for the row.
        Box(
            Modifier
                .width(300.dp)
                .height(40.dp)
                .border(1.5.dp, Color.White, RoundedCornerShape(15.dp))
                .clickable { navigateToSearch(type, navController, watchProvider, searchType) }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the width the icon does not use, for example
                // 276dp minus the 24dp default icon, which is 252dp. This pushes the icon to the
                // right end.
                Text(
                    text = "Search...",
                    modifier = Modifier
                        .weight(1f),  // Takes remaining space
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 14.sp
                    )
                )
                // The icon has no click handler of its own, so taps on it reach the outer Box. The
                // contentDescription only labels it for accessibility services.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Search",
                    tint = Color.White
                )
            }
        }
    }
}
