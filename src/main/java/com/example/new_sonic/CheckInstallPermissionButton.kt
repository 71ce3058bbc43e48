package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Card content of the update dialog that checks whether the install permission was granted.
 */
internal class CheckInstallPermissionButton(
    private val context: Context,
    private val needsPermission: MutableState<Boolean>,
    private val isDownloading: MutableState<Boolean>,
    private val downloadProgress: MutableState<DownloadProgress>
) {

    /**
     * Emits the button that re-checks the install permission.
     *
     * @param scope The BoxScope of the card this button is placed in.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Keyed on context so a new context gives a new handler; the state holders are not keys,
        // so the first ones captured stay in use.
        val onClick = remember<() -> Unit>(context) {
            {
                val canInstall = canInstallPackages(context)
                // When installing is still not allowed, nothing changes, so the user can grant it
                // and press again.
                if (canInstall) {
                    // Permission granted, start the download again from zero
                    needsPermission.value = false
                    isDownloading.value = true
                    // A fresh DownloadProgress replaces any earlier progress value.
                    downloadProgress.value = DownloadProgress()
                }
            }
        }
        Button(onClick = onClick) {
            Text(text = "Check Install Permission")
        }
    }
}
