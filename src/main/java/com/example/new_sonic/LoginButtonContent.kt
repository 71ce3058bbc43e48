/*
 * Draws the body of a login button: a full-width rounded box with a horizontal blue-to-purple
 * gradient. It shows a white spinner while loadingLogin is true and a "Login" label otherwise. It
 * handles no clicks, and reading loadingLogin.value inside Content makes it recompose when that
 * state changes.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LoginButtonContent(
    private val loadingLogin: MutableState<Boolean>
) {
    @Composable
    fun BoxScope.Content() {
        // Clip comes before background so the gradient takes the rounded corners. Padding comes
        // after it, so the 12dp above and below sits inside the coloured area.
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                brush = Brush.horizontalGradient(listOf(Color.Blue, Color(0xFF9F47AF)))
            )
            .padding(vertical = 12.dp)

        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            // Only one child is shown at a time, and both are centred by contentAlignment.
            if (loadingLogin.value) {
                CircularProgressIndicator(color = Color.White)
            } else {
                Text(text = "Login", color = Color.White, fontSize = 16.sp)
            }
        }
    }
}
