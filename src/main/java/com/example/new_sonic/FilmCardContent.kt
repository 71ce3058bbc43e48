/*
 * Draws one rounded, tappable "Film" option that writes "Film" into a caller-owned selection state
 * and highlights itself while that state equals "Film". Reading the state's value inside the
 * composable subscribes to it, so any write to the same MutableState from elsewhere recomposes
 * this card and can switch its highlight off. The isTV flag only scales sizes.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no selection of its own; selection is matched against the literal string "Film", so other
 * writers must use exactly that value.
 */
class FilmCardContent(
    private val isTV: Boolean,
    private val selectedContentType: MutableState<String?>
) {
    @Composable
    fun BoxScope.FilmCardContent() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isTV) 64.dp else 56.dp)
                .background(
                    color = if (selectedContentType.value == "Film") Color(0xFF1E3A5F) else Color(0xFF0F1F3A),
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable { selectedContentType.value = "Film" },
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Background, icon tint and text colour all test the same condition, so the three
                // switch together.
                Icon(
                    painter = painterResource(id = R.drawable.movies_icon),
                    contentDescription = "Film",
                    modifier = Modifier.size(if (isTV) 24.dp else 20.dp),
                    tint = if (selectedContentType.value == "Film") Color(0xFF00D9FF) else Color(0xFF7A8B9C)
                )
                Spacer(modifier = Modifier.width(if (isTV) 12.dp else 8.dp))
                Text(
                    text = "Film",
                    color = if (selectedContentType.value == "Film") Color.White else Color(0xFF7A8B9C),
                    fontSize = if (isTV) 18.sp else 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
