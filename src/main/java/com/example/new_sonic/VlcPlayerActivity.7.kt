package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows the current and next EPG entries with a progress bar for the current one.
@Composable
fun EpgNowNextRow(
    epgShortList: List<EpgItem>,
    modifier: Modifier = Modifier
) {
    // getOrNull lets an empty or one-item list render. A missing entry shows "No Title" and
    // "--:--" placeholders instead of throwing.
    val nowItem = epgShortList.getOrNull(0)
    val nextItem = epgShortList.getOrNull(1)

    // With no current entry, both dates passed here are null.
    val progressFraction = calculateEpgProgress(
        startDate = nowItem?.startDate,
        endDate = nowItem?.endDate
    )

    Column(
        modifier = modifier
            .background(Color(0xFF051225))
            .padding(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title whatever width the time range leaves, so the time text
            // keeps its full size.
            Text(
                text = nowItem?.title
                    ?: "No Title",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            // Start and end fall back separately, so one missing time still shows the other.
            Text(
                text = "${nowItem?.start ?: "--:--"} - ${nowItem?.end ?: "--:--"}",
                modifier = Modifier.padding(start = 8.dp),
                color = Color.Gray,
                fontSize = 8.sp
            )
        }

        // RoundedCornerShape(50) rounds each corner by 50% of the shorter side. On this 4dp track
        // that is 2dp, giving pill-shaped ends. The clip also trims the inner fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.DarkGray)
        ) {
            // Clamping keeps a fraction outside 0..1 from overfilling the track or going negative.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                    .height(4.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF00FF00),
                                Color(0xFF66FF66)
                            )
                        )
                    )
            )
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = nextItem?.title
                    ?: "No Title",
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 10.sp
            )
            Text(
                text = "${nextItem?.start ?: "--:--"} - ${nextItem?.end ?: "--:--"}",
                modifier = Modifier.padding(start = 8.dp),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 9.sp
            )
        }
    }
}
