/*
 * Draws a two-column filter panel, with genres on the left and rating sort order on the right,
 * split by a thin divider. The caller owns all state: it passes the current genre and rating in
 * and gets new choices back through callbacks, and nothing is stored here. Every pick first
 * reports the choice through its selection callback and then calls onDismiss, so the caller sees
 * the new value before the panel closes. Rating choices are passed as the literal strings
 * "Ascending" and "Descending", which the caller has to match.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selectedGenre and selectedRating only control highlighting. An empty genreList leaves the left
 * column with just its heading.
 */
@Composable
fun FilterDropdown(
    genreList: List<String>,
    onGenreSelected: (String) -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean,
    selectedGenre: String,
    onRatingSelected: (String) -> Unit,
    selectedRating: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Both columns use weight 1f, so they split the width left after the divider and padding
        // equally, for example two halves of whatever remains.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "Select Genre",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(10.dp))
            LazyColumn(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each genre gets its own card. Its click reports the genre and then dismisses, in
                // that order.
                items(genreList) { genre ->
                    AdaptiveFocusableCard(
                        onClick = {
                            onGenreSelected(genre)
                            onDismiss()
                        },
                        isTV = isTV
                    ) {
                        // The selected genre is full white and the others are dimmed to 60% alpha.
                        // Matching uses exact string equality, so "Drama" vs "drama" highlights
                        // nothing, and duplicate entries all highlight together.
                        Text(
                            text = genre,
                            color = if (genre == selectedGenre) Color.White else Color.White.copy(alpha = 0.6f)
                        )
                    }
                }
            }
        }
        // Vertical divider between the genre and rating columns
        Box(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .width(1.dp)
                .fillMaxHeight()
                .background(Color.White.copy(alpha = 0.24f))
        )
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "Sort by Rating",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The card and the radio button inside it run the same two calls, so a click on either
            // one picks "Ascending".
            AdaptiveFocusableCard(
                onClick = {
                    onRatingSelected("Ascending")
                    onDismiss()
                },
                isTV = isTV
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This shows as selected only when selectedRating is exactly "Ascending". Any
                    // other value, such as an empty string, leaves both options unselected.
                    RadioButton(
                        selected = selectedRating == "Ascending",
                        onClick = {
                            onRatingSelected("Ascending")
                            onDismiss()
                        }
                    )
                    Text(text = "Ascending", color = Color.White)
                }
            }
            // Works the same way as the Ascending option, but with "Descending".
            AdaptiveFocusableCard(
                onClick = {
                    onRatingSelected("Descending")
                    onDismiss()
                },
                isTV = isTV
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedRating == "Descending",
                        onClick = {
                            onRatingSelected("Descending")
                            onDismiss()
                        }
                    )
                    Text(text = "Descending", color = Color.White)
                }
            }
        }
    }
}
