/*
 * Follows home's Survey tile into the request form and checks its validation. With a type but no
 * title, the form shows an error and sends nothing; with both, it posts them as JSON to the survey
 * endpoint. submit is the shared step that scrolls the lazy form to its send button before
 * clicking. The last wait checks that the confirmation and the form both close, leaving home's
 * Survey tile shown again.
 */
package com.example.new_sonic

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J21: home → survey, the required fields, the request reaching the server, the dialog leaving. */
@RunWith(AndroidJUnit4::class)
class SurveyTest {
    @get:Rule(order = 0)
    val server = ReplacementServerRule(loggedIn = true)

    @get:Rule(order = 1)
    val compose = mainActivityRule()

    private fun shown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun submit() {
        // The button sits low in a lazy list, so it is scrolled into composition before it can be
        // clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Envoyer la demande"))
        compose.onNodeWithText("Envoyer la demande").performClick()
    }

    @Test
    fun requestNeedsTypeAndTitleThenReachesTheServerAndTheDialogLeaves() {
        compose.waitFor { shown("Survey") }
        compose.onNodeWithText("Survey").performClick()
        compose.waitFor { shown("Type de contenu") }

        compose.onNodeWithText("Film", useUnmergedTree = true).performClick()
        submit()
        compose.waitFor { shown("Veuillez sélectionner le type de contenu et saisir le titre") }
        assertEquals(0, server.requests("api.media-portal.example", "/survey").size)

        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Titre du contenu"))
        // After scrolling to the title label, the first editable field receives the title.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Dune")
        submit()
        compose.waitFor { shown("Demande envoyée !") }
        val sent = server.requests("api.media-portal.example", "/survey").single().json()
        assertEquals("Film", sent["content_type"])
        assertEquals("Dune", sent["title"])

        compose.waitFor { !shown("Demande envoyée !") && !shown("Type de contenu") && shown("Survey") }
    }
}
