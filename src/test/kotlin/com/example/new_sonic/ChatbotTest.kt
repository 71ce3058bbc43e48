/*
 * One UI test drives the chatbot opened from the home tile. It types into the only text field,
 * sends, and waits for two recommendation cards. It checks the body of the single /recommend
 * request, then that tapping a card asks /movie_info for that movie.
 */
package com.example.new_sonic

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J20: home → chatbot, a typed request, the reply with its recommendation cards, a card → details. */
@RunWith(AndroidJUnit4::class)
class ChatbotTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    /**
     * Searches the unmerged tree, so titles inside merged cards count.
     */
    private fun shown(text: String) =
        compose.onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun typedRequestShowsRecommendationsAndACardOpensItsDetails() {
        compose.waitFor { shown("Chatbot") }
        compose.onNodeWithText("Chatbot").performClick()
        // The placeholder of the message field shows that the chat screen is open.
        compose.waitFor { shown("Écrivez votre message...") }

        compose.onNode(hasSetTextAction()).performTextInput("action")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        compose.waitFor { shown("Iron Harbor") && shown("Desert Storm") }
        // single() fails if the message was sent more than once.
        val sent = server.requests("api.streaming.example", "/recommend").single().json()
        assertEquals("action", sent["message"])
        assertEquals("films", sent["type"])

        // Scrolled first because the card may sit outside the visible part of the reply.
        compose.onNodeWithText("Iron Harbor", useUnmergedTree = true).performScrollTo().performClick()
        // The details screen is showing when the message field is gone and the title is still on
        // screen.
        compose.waitFor { !shown("Écrivez votre message...") && shown("Iron Harbor") }
        assertEquals(1007L, server.requests("api.streaming.example", "/movie_info").last().json()["movie_id"])
    }
}
