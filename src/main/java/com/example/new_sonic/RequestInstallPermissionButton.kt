package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Card content of the update dialog that asks for the permission to install packages.
 */
internal class RequestInstallPermissionButton(
    private val context: Context
) {

    /**
     * Emits the button that opens the install permission request.
     *
     * @param scope The BoxScope of the card this button is placed in.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // This click only opens the request and never reads its result;
        // CheckInstallPermissionButton re-checks whether installing was allowed.
        Button(onClick = { requestInstallPermission(context) }) {
            Text(text = "Allow Install Permission")
        }
    }
}
