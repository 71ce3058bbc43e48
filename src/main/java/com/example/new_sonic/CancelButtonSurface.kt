/*
 * Draws the full-width, rounded, dark Cancel button and calls onDismiss when it is clicked. The
 * caller's focus requester is attached here, so the PIN key handler's left-arrow branch can move
 * focus onto this button. CancelButtonTextContent draws the label, sized by isTV.
 */
package com.example.new_sonic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Button surface for Cancel button
internal class CancelButtonSurface(
    private val cancelButtonFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val isTV: Boolean
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(cancelButtonFocusRequester)
                .clickable { onDismiss() },
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF3A3A4A)
        ) {
            // A new label object is built on each recomposition and invoked at once; it holds only
            // isTV.
            CancelButtonTextContent(isTV = isTV)()
        }
    }
}
