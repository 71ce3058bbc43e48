/*
 * Renders the content-type survey question as a heading above two equal-width cards, where
 * clicking a card writes "Film" or "Série" into the shared selectedContentType state held by the
 * caller. The isTV flag enlarges text, padding and spacing for TV screens. Each card's inner
 * content is built by FilmCardContent or SeriesCardContent, and both receive the same state
 * object.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content type question item of the survey list
class ContentTypeQuestionItem(
    private val isTV: Boolean,
    private val selectedContentType: MutableState<String?>
) {
    // Question - Content Type
    @Composable
    fun LazyItemScope.QuestionContentType() {
        // The Column stacks the heading above the row of cards.
        Column {
            // On TV the heading is 18sp with 12dp bottom padding; otherwise it is 16sp with 10dp.
            Text(
                text = "Type de contenu",
                color = Color.White,
                fontSize = if (isTV) 18.sp else 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
            )

            // Each card has weight(1f), so the two split the row width equally after the gap (16dp
            // on TV, 12dp otherwise). Code reading the state must match the exact strings "Film"
            // and "Série", including the accent.
            Row(
                horizontalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 12.dp),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Film Card
                AdaptiveFocusableCard(
                    onClick = { selectedContentType.value = "Film" },
                    modifier = Modifier.weight(1f),
                    isTV = isTV,
                    content = { with(FilmCardContent(isTV, selectedContentType)) { FilmCardContent() } }
                )

                // Série Card
                AdaptiveFocusableCard(
                    onClick = { selectedContentType.value = "Série" },
                    modifier = Modifier.weight(1f),
                    isTV = isTV,
                    content = { SeriesCardContent(isTV, selectedContentType)(this) }
                )
            }
        }
    }
}
