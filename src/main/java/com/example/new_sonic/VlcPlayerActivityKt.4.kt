package com.example.new_sonic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StreamInfoDisplay(
    streamInfo: StreamInfo?,
    modifier: Modifier = Modifier
) {
    if (streamInfo == null) return

    val resolutionIcon = getResolutionIconResource(streamInfo.videoResolution)

    // A value of "Unknown" counts as absent; a codec missing from codecMap is shown as its raw
    // name.
    val videoBadges = listOfNotNull(
        streamInfo.videoCodec?.takeIf { it != "Unknown" }?.let { StreamInfo.codecMap[it] ?: it },
        streamInfo.videoBitrate?.takeIf { it != "Unknown" },
        streamInfo.frameRate?.takeIf { it != "Unknown" }
    )

    val audioBadges = listOfNotNull(
        streamInfo.audioCodec?.takeIf { it != "Unknown" }?.let { StreamInfo.codecMap[it] ?: it },
        streamInfo.audioChannels?.takeIf { it != "Unknown" },
        streamInfo.audioSampleRate?.takeIf { it != "Unknown" }
    )

    // Returning here emits no Row at all, so the spacing leaves no empty gap when there is nothing
    // to show.
    if (resolutionIcon == null && videoBadges.isEmpty() && audioBadges.isEmpty()) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (resolutionIcon != null) {
            ResolutionChip(iconRes = resolutionIcon)
        }

        videoBadges.forEach { badge ->
            InfoChip(text = badge, color = Color(0xFF3A506B))
        }

        audioBadges.forEach { badge ->
            InfoChip(text = badge, color = Color(0xFF4A6FA5))
        }
    }
}

@Composable
fun ResolutionChip(iconRes: Int) {
    Image(
        painter = painterResource(id = iconRes),
        contentDescription = "Resolution Icon",
        modifier = Modifier.size(34.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun InfoChip(text: String, color: Color) {
    Box(
        modifier = Modifier
            .shadow(2.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

fun getResolutionIconResource(resolution: String?): Int? {
    return when {
        resolution == null -> null
        resolution.contains("3840x2160") || resolution.contains("2160p") -> R.drawable.ultrahd
        resolution.contains("2560x1440") || resolution.contains("1440p") -> R.drawable.ultrahd
        resolution.contains("1920x1080") || resolution.contains("1080p") -> R.drawable.fullhd_quality
        resolution.contains("1280x720") || resolution.contains("720p") -> R.drawable.hd_quality
        // Checks run top to bottom and the first match wins, so a string naming two resolutions
        // gets the higher one's icon; 1440 shares the ultrahd icon with 2160.
        resolution.contains("720x480") || resolution.contains("480p") -> R.drawable.sd_quality
        else -> null
    }
}

// UTILITY FUNCTION: Get current time
fun getCurrentTime(): String {
    // A new formatter on each call means no SimpleDateFormat is shared between threads; "HH" gives
    // 24-hour time, e.g. "14:05".
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
}
