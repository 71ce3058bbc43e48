/*
 * Draws one choice in a player-type picker: a radio button and a white label on a full-width row,
 * callable only inside a Box because it extends BoxScope. The row holds no state of its own. It
 * reports taps through onPlayerSelected and shows itself as selected only when currentPlayerType
 * equals type, so the caller must pass the new value back in for the button to change.
 */
package com.example.new_sonic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.PlayerTypeOption(
    onPlayerSelected: (PlayerType) -> Unit,
    type: PlayerType,
    currentPlayerType: PlayerType
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Tapping anywhere on the row reports the same choice as the radio button does, so
                // the label and padding also act as hit targets.
                onPlayerSelected(type)
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = currentPlayerType == type,
            onClick = {
                onPlayerSelected(type)
            },
            colors = RadioButtonDefaults.colors(
                selectedColor = Color(0xFF00C2A8),
                unselectedColor = Color.White
            )
        )
        Text(
            text = when (type) {
                PlayerType.EXO_PLAYER -> "ExoPlayer"
                PlayerType.VLC_PLAYER -> "VLC Player"
            },
            color = Color.White,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}
