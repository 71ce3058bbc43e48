/*
 * Draws the microphone icon of a voice-input button, sized 22dp on TV and 20dp elsewhere. While
 * listening, the icon is scaled by pulseScale and tinted red at pulseAlpha. Otherwise it is gray
 * at rest. Reading both State values during composition makes the icon recompose as they change.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

internal class VoiceInputButtonIcon(
    private val isListening: Boolean,
    private val isTV: Boolean,
    private val pulseAlpha: State<Float>,
    private val pulseScale: State<Float>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = if (isListening) "Stop listening" else "Start voice input",
            modifier = if (isListening) {
                // The scale is applied in graphicsLayer, so only the drawn pulse grows and the
                // layout size stays fixed.
                Modifier
                    .then(if (isTV) Modifier.size(22.dp) else Modifier.size(20.dp))
                    .graphicsLayer(
                        scaleX = pulseScale.value,
                        scaleY = pulseScale.value
                    )
            } else {
                Modifier.then(if (isTV) Modifier.size(22.dp) else Modifier.size(20.dp))
            },
            tint = if (isListening) {
                // Only red's alpha follows pulseAlpha, so the pulse fades in and out without
                // changing hue.
                Color.Red.copy(alpha = pulseAlpha.value)
            } else {
                Color.Gray
            }
        )
    }
}
