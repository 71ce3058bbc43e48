/*
 * Draws the full-width green Submit button. A click checks the shared pin through verifyAdultPin
 * and calls onSuccess on a match; otherwise it sets pinError and calls onError. Its focus
 * requester lets the PIN key handler's right-arrow branch move focus here.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Button surface for Submit button
internal class SubmitButtonSurface(
    private val submitButtonFocusRequester: FocusRequester,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val isTV: Boolean
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(submitButtonFocusRequester)
                .clickable {
                    // The click passes pin.value as it stands, with no length or digit check, and
                    // leaves pin unchanged when the check fails.
                    if (verifyAdultPin(context, pin.value)) {
                        onSuccess()
                    } else {
                        pinError.value = true
                        onError()
                    }
                },
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF4CAF50)
        ) {
            SubmitButtonTextContent(isTV = isTV)()
        }
    }
}
