package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Card content of the update dialog that skips the update.
 */
internal class SkipButton(
    private val onSkip: () -> Unit
) {

    /**
     * Emits the skip button.
     *
     * @param scope The BoxScope of the card this button is placed in.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Clicking calls onSkip directly, so whatever skipping should change is left to the
        // caller.
        Button(onClick = onSkip) {
            Text(text = "Skip")
        }
    }
}
