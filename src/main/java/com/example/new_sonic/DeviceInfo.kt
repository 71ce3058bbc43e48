package com.example.new_sonic

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.NetworkInterface

/** The device's ANDROID_ID, or null where the system gives none. */
@SuppressLint("HardwareIds")
fun getAndroidId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

/** The Wi-Fi interface's MAC address (wlan0), or null when there is none. */
fun getMacAddress(): String? = macAddressOf("wlan0")

/** The wired interface's MAC address (eth0), the one a TV box is registered with. */
fun getTvBoxMacAddress(): String? = macAddressOf("eth0")

private fun macAddressOf(interfaceName: String): String? = try {
    NetworkInterface.getByName(interfaceName)?.hardwareAddress
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString(":") { "%02X".format(it) }
} catch (e: Exception) {
    null
}

/** One device identifier on the login screen: its icon, its label and its value. */
@Composable
fun InfoRow(iconRes: Int, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(id = iconRes), contentDescription = label, modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text(text = label, color = Color.LightGray, fontSize = 12.sp)
            Text(text = value, color = Color.White, fontSize = 14.sp)
        }
    }
}
