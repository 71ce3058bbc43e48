/*
 * Renders a genre picker as one lazy-list item: a label, a clickable card showing the current
 * choice with an arrow, and a dropdown of the given genres. Expansion and selection live in two
 * MutableState holders owned by the caller. The card opens the menu by setting the expanded flag,
 * and picking an item writes the genre and closes the menu, so any composable reading either state
 * recomposes. Here isTV enlarges text, padding and icon sizes, turns on a focus highlight for menu
 * items, and is passed on to the card.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. Both MutableState values are shared with whoever built it, so
 * clearing selectedGenre elsewhere also blanks the label shown here.
 */
class GenreSelector(
    private val isTV: Boolean,
    private val genreExpanded: MutableState<Boolean>,
    private val selectedGenre: MutableState<String?>,
    private val genres: List<String>
) {

    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Genre Selection with TV optimization
        Column(
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Genre(optionnel)",
                color = Color.White,
                fontSize = if (isTV) 18.sp else 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
            )

            // The Box anchors the DropdownMenu to the card, so the menu opens at the card's
            // position.
            Box {
                AdaptiveFocusableCard(
                    onClick = { genreExpanded.value = true },
                    isTV = isTV,
                    content = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // weight(1f) gives the label all the width left after the icon,
                            // keeping the arrow at the right edge. With no selection the label is
                            // blank.
                            Text(
                                text = selectedGenre.value ?: "",
                                color = Color.White,
                                fontSize = if (isTV) 18.sp else 16.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f)
                            )
                            // The arrow grows by 5 dp while the menu is open, for example from 35
                            // dp to 40 dp on TV, as the card's cue that it is expanded.
                            Icon(
                                Icons.Default.ArrowDropDown,
                                contentDescription = "Select Genre",
                                tint = Color.White,
                                modifier = Modifier.size(
                                    if (genreExpanded.value)
                                        (if (isTV) 40.dp else 35.dp) else (if (isTV) 35.dp else 30.dp)
                                )
                            )
                        }
                    }
                )

                // The menu is 90% of the available width. Dismissing it, for example by tapping
                // outside, resets the shared flag to false.
                DropdownMenu(
                    expanded = genreExpanded.value,
                    onDismissRequest = { genreExpanded.value = false },
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .background(Color(0xFF1A2942))
                ) {
                    // Each item remembers its own focus flag, which onFocusChanged updates as
                    // focus moves between items. Off TV the flag is still tracked but never
                    // changes the look, because every styling check also requires isTV.
                    genres.forEach { genre ->
                        var isMenuItemFocused by remember { mutableStateOf(false) }

                        // On TV the focused item gets a filled background and black, bold 20 sp
                        // text, while the others stay transparent with white 18 sp text. A click
                        // stores the genre before closing the menu.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    genre,
                                    color = if (isMenuItemFocused && isTV) Color.Black else Color.White,
                                    fontSize = if (isTV && isMenuItemFocused) 20.sp else if (isTV) 18.sp else 16.sp,
                                    fontWeight = if (isTV && isMenuItemFocused) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                selectedGenre.value = genre
                                genreExpanded.value = false
                            },
                            modifier = Modifier
                                .onFocusChanged { focusState ->
                                    isMenuItemFocused = focusState.isFocused
                                }
                                .background(
                                    if (isMenuItemFocused && isTV)
                                        Color(0xFFFF6B35)
                                    else
                                        Color.Transparent
                                )
                        )
                    }
                }
            }
        }
    }

}
