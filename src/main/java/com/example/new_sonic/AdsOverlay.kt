/*
 * Shows one ad over the whole screen in a dialog and ends it by a timer, by the close button or by
 * the dialog's own dismiss request, such as back. All three paths call the same onDismiss, and
 * only a tap on the image calls onClick. The timer is keyed on the ad, so a different ad cancels
 * the old countdown and starts a new one.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * One ad over the whole screen for its duration in seconds. Closing it (or the time running out)
 * and clicking it both move the queue on.
 */
@Composable
fun AdsOverlay(ad: Ad, onDismiss: () -> Unit, onClick: () -> Unit) {
    LaunchedEffect(ad) {
        // Seconds become milliseconds as a Long, so a duration of 5 waits 5000 ms before onDismiss
        // runs.
        delay(ad.duration * 1000L)
        onDismiss()
    }
    // Turning off the platform default width lets the dialog fill the screen instead of taking the
    // narrow default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            AsyncImage(
                model = ad.imageUrl,
                contentDescription = "Ad",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onClick)
            )
            // Placed after the image in the Box so it draws on top and takes taps in the top-right
            // corner before the image's click handler can.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                Icon(painterResource(R.drawable.close_icon), contentDescription = "Close", tint = Color.White)
            }
        }
    }
}
