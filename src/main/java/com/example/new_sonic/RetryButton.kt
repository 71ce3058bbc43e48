package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.toFontFamily
import androidx.compose.ui.unit.sp

/**
 * Card content of the update dialog that restarts the download after a failed install.
 */
internal class RetryButton(
    private val installFailed: MutableState<Boolean>,
    private val isDownloading: MutableState<Boolean>,
    private val downloadProgress: MutableState<DownloadProgress>
) {

    /**
     * Emits the retry button.
     *
     * @param scope The BoxScope of the card this button is placed in.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {

        // Remembers the click handler once for this card.
        val onClick = remember<() -> Unit> {
            {
                // Clears the failure and starts the download again from zero.
                installFailed.value = false
                // The handler is remembered without keys, so it keeps the state holders captured
                // on first composition; it only writes their values, which every reader observes.
                isDownloading.value = true
                // A new DownloadProgress is assigned instead of changing the old one, so progress
                // from the failed attempt is no longer shown.
                downloadProgress.value = DownloadProgress()
            }
        }

        // Creates a Material3 Button.
        Button(
            onClick = onClick, // The action to perform when the button is clicked.
        ) {
            // Defines the content of the Button.
            Text(
                text = stringResource(id = R.string.Retry),
                style = TextStyle(
                    letterSpacing = 1.sp,
                    fontSize = 16.sp, fontFamily = Font(R.font.poppins_medium).toFontFamily(),
                )// Displays the "Retry" text for the button.
            )
        }
    }
}
