/*
 * Shows the device's Android id and two MAC addresses as three InfoRows in a padded column on a
 * dark blue background. Each value is read once when the screen enters composition and turned into
 * text with toString.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The device identifiers: the Android id and the Wi-Fi and TV-box MAC addresses. */
@Composable
fun MACScreen() {
    val context = LocalContext.current
    // Remembered, so each lookup runs once for this screen and not on recomposition.
    val androidId = remember { getAndroidId(context).toString() }
    val macAddress = remember { getMacAddress().toString() }
    val macAddress2 = remember { getTvBoxMacAddress().toString() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF071934))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Both MAC rows use the same icon; only their labels tell them apart.
        InfoRow(R.drawable.android_id, "Android ID", androidId)
        InfoRow(R.drawable.mac_adress, "MAC Address", macAddress)
        InfoRow(R.drawable.mac_adress, "TV Box MAC Address", macAddress2)
    }
}
