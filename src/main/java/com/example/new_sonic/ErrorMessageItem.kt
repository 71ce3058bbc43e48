/*
 * Shows an error message as a full-width, centred red line inside a lazy list, with larger text on
 * TV.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ErrorMessageItem(
    isTV: Boolean,
    errorMessage: MutableState<String?>
) {
    // A null message renders an empty Text, so the row keeps its place in the list.
    Text(
        text = errorMessage.value ?: "",
        color = Color.Red,
        fontSize = if (isTV) 16.sp else 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}
