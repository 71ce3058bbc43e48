/*
 * Builds a tappable "Série" button as a composable lambda with a BoxScope receiver, so the caller
 * must run the returned lambda inside a Box's content. Tapping writes "Série" into the shared
 * selectedContentType state. The background, icon tint and label color all read that same state,
 * so the button redraws as selected whenever the value equals "Série", including when other code
 * sets it. When isTV is true, the height, icon size, spacing and font size are all larger.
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

// Content of the "Série" content-type card in the survey screen.
@Composable
internal fun SeriesCardContent(
    isTV: Boolean,
    selectedContentType: MutableState<String?>
): @Composable BoxScope.() -> Unit = {
// Bouton Série
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isTV) 64.dp else 56.dp)
                .background(
                    if (selectedContentType.value == "Série") Color(0xFF1E3A5F) else Color(0xFF0F1F3A),
                    RoundedCornerShape(12.dp)
                )
                .clickable { selectedContentType.value = "Série" },
            contentAlignment = Alignment.Center
        ) {
            // The Row keeps the icon and label together as one group, and the outer Box centers
            // that group in the full-width button.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The selection test is an exact string match against "Série", so null or any
                // other value keeps the grey tint instead of the cyan one.
                Icon(
                    painter = painterResource(id = R.drawable.series_icon),
                    contentDescription = "Série",
                    modifier = Modifier.size(if (isTV) 24.dp else 20.dp),
                    tint = if (selectedContentType.value == "Série") Color(0xFF00D9FF) else Color(0xFF7A8B9C)
                )
                // The gap is 12.dp on TV and 8.dp otherwise, in step with the icon growing from
                // 20.dp to 24.dp.
                Spacer(modifier = Modifier.width(if (isTV) 12.dp else 8.dp))
                // The label turns white when selected and uses the same grey as the icon
                // otherwise; its size is 18.sp on TV versus 16.sp elsewhere.
                Text(
                    text = "Série",
                    color = if (selectedContentType.value == "Série") Color.White else Color(0xFF7A8B9C),
                    fontSize = if (isTV) 18.sp else 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    
}
