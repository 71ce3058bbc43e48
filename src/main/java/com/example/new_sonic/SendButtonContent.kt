/*
 * Fills a send button's row with a white spinner while isLoading is true, or the bold send label
 * otherwise, with larger sizes on TV.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SendButtonContent(
    isTV: Boolean,
    isLoading: MutableState<Boolean>
) {
    // Reading isLoading.value here makes the content swap on each change of the state. The spinner
    // replaces the label instead of appearing beside it.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(if (isTV) 28.dp else 24.dp),
            color = Color.White
        )
    } else {
        Text(
            text = "Envoyer la demande",
            fontSize = if (isTV) 20.sp else 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
}
