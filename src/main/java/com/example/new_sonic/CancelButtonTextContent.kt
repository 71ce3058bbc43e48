/*
 * Draws the centered white "Cancel" label inside the Cancel button surface, at 18 sp when isTV is
 * true and 16 sp otherwise, with 12 dp of vertical padding that sets the button's height around
 * the text.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text content for Cancel button
internal class CancelButtonTextContent(
    private val isTV: Boolean
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Cancel",
            color = Color.White,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 12.dp)
        )
    }
}
