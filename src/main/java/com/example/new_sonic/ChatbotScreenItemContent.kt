/*
 * Renders one conversation entry inside a lazy list: the message card aligned to the end, then one
 * response card picked from the item's state, and, when the bot answer has recommendations, a
 * titled four-column grid of clickable cards. The public extension reads the entry by index from
 * the shared snapshot list and hands each card body to a small private composable. Every size,
 * padding and font switches between a larger TV value and a smaller one through isTV. Tapping a
 * recommendation that has a non-empty id opens its description route through navController.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.ChatbotScreenItemContent(
    conversationHistory: SnapshotStateList<ConversationItem>,
    index: Int,
    isTV: Boolean,
    navController: NavController
) {
    // index must lie within conversationHistory's bounds. Reading from the SnapshotStateList means
    // this item recomposes when that entry is replaced.
    val conversationItem = conversationHistory[index]

    // Question
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The click handler is empty, so tapping this card does nothing here.
        AdaptiveFocusableCard(
            onClick = {},
            isTV = isTV
        ) {
            ConversationCardContent(conversationItem, isTV)
        }
    }

    Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))

    // Réponse
    when {
        // Branches are tested in order: loading beats error, and error beats a response. An item
        // with isLoading true and an errorMessage set shows only the loading bubbles. An item with
        // none of the three shows nothing below the spacer.
        conversationItem.isLoading -> {
            AdaptiveFocusableCard(
                onClick = {},
                isTV = isTV
            ) {
                LoadingCardContent(isTV)
            }
        }
        conversationItem.errorMessage != null -> {
            AdaptiveFocusableCard(
                onClick = {},
                isTV = isTV
            ) {
                ErrorCardContent(conversationItem, isTV)
            }
        }
        conversationItem.botResponse != null -> {
            // Held in a local so both the response card and the recommendation grid below use the
            // same message.
            val response = conversationItem.botResponse

            AdaptiveFocusableCard(
                onClick = {},
                isTV = isTV
            ) {
                BotResponseCardContent(response, isTV)
            }

            // GRILLE DE RECOMMANDATIONS
            if (response.recommendations.isNotEmpty()) {
                // The spacer, title, grid and footer text all appear only when there is at least
                // one recommendation.
                Spacer(modifier = Modifier.height(if (isTV) 16.dp else 12.dp))

                Text(
                    text = "Voici mes meilleures recommandations du moment :",
                    modifier = Modifier.padding(
                        top = if (isTV) 8.dp else 4.dp,
                        bottom = if (isTV) 12.dp else 8.dp
                    ),
                    color = Color.White,
                    fontSize = if (isTV) 20.sp else 18.sp,
                    fontWeight = FontWeight.Bold
                )

                // Grille de 4 colonnes
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.height(if (isTV) 600.dp else 400.dp),
                    verticalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 8.dp)
                ) {
                    // The grid gets a fixed height of 600dp on TV and 400dp otherwise, because a
                    // vertically scrolling grid nested inside a lazy list item cannot take an
                    // unbounded height. With four fixed columns, 10 recommendations fill three
                    // rows, the last holding two cards, and rows past that height scroll inside
                    // the grid.
                    items(response.recommendations) { recommendation ->
                        RecommendationItem(recommendation, isTV, navController)
                    }
                }

                Text(
                    text = "Clique sur n'importe quelle série pour la regarder !",
                    modifier = Modifier
                        .padding(top = if (isTV) 8.dp else 4.dp),
                    color = Color(0xFF7A8B9C),
                    fontSize = if (isTV) 16.sp else 14.sp
                )
            }
        }
    }
}

@Composable
private fun ConversationCardContent(item: ConversationItem, isTV: Boolean) {
    Text(
        text = item.message,
        color = Color.White,
        fontSize = if (isTV) 18.sp else 14.sp,
        modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)
    )
}

@Composable
private fun LoadingCardContent(isTV: Boolean) {
    Row(modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)) {
        LoadingBubbles()
    }
}

@Composable
private fun ErrorCardContent(item: ConversationItem, isTV: Boolean) {
    // The fallback only matters if errorMessage is null. The caller reaches this only when it is
    // non-null.
    Text(
        text = item.errorMessage ?: "",
        color = Color.Red,
        fontSize = if (isTV) 18.sp else 14.sp,
        modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)
    )
}

/**
 * Takes the bot's ChatMessage, not the ConversationItem, and shows its text in light gray.
 */
@Composable
private fun BotResponseCardContent(response: ChatMessage, isTV: Boolean) {
    Text(
        text = response.message,
        color = Color.LightGray,
        fontSize = if (isTV) 18.sp else 14.sp,
        modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)
    )
}

@Composable
private fun LazyGridItemScope.RecommendationItem(recommendation: Recommendation, isTV: Boolean, navController: NavController) {
    RecommendationCard(
        recommendation = recommendation,
        isTV = isTV,
        onClick = {
            if (!recommendation.id.isNullOrEmpty()) {
                // Reached only when the id is neither null nor empty, so a card without an id
                // ignores clicks. The route always passes heartbeat and favorite as true and
                // watchlater as false, whatever the recommendation.
                navController.navigate(
                    Screen.WatchLaterDescription.createRoute(
                        id = recommendation.id,
                        type = recommendation.type,
                        heartbeat = true,
                        favorite = true,
                        watchlater = false
                    )
                )
            }
        }
    )
}
